/*
 * Dagger binding that fills the seven injected service fields of an existing LibraryUpdate and
 * then hands the same object to the members binding of its Operation superclass. The linker first
 * calls attach to resolve each dependency by key, then reads getDependencies to link and check the
 * graph, and only then calls injectMembers, which reads from the bindings that attach stored.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<LibraryUpdate>} that injects the dependencies
 * of LibraryUpdate.
 */
public final class LibraryUpdate$$InjectAdapter extends Binding<LibraryUpdate>
        implements MembersInjector<LibraryUpdate> {

    /**
     * One binding for each injected field of LibraryUpdate; all are null until attach runs.
     */
    private Binding<PersistenceManager> _persistenceManager;

    private Binding<PurchasingServiceFactory> _purchasingServiceFactory;

    private Binding<EntitlementService> _entitlementService;

    private Binding<RenditionUtils> _renditionUtils;

    private Binding<DistributionService> _distributionService;

    private Binding<FolioFactory> _folioFactory;

    private Binding<SettingsService> _settingsService;

    /**
     * Members binding of the Operation superclass, so the fields injected there are filled too.
     */
    private Binding<Operation> supertype;

    public LibraryUpdate$$InjectAdapter() {
        // The null provide key means this adapter only injects members into an instance built
        // elsewhere, since LibraryUpdate is constructed with a LibraryModel. It is not a
        // singleton, and it names LibraryUpdate as the requester.
        super(null, "members/com.ixvevo.android.discover.library.operation.LibraryUpdate", false, LibraryUpdate.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names, and LibraryUpdate.class is passed as the requester
        // so that linker errors name it.
        _persistenceManager =
                (Binding<PersistenceManager>) linker.requestBinding(
                        "com.ixvevo.android.discover.persistence.PersistenceManager", LibraryUpdate.class);
        _purchasingServiceFactory =
                (Binding<PurchasingServiceFactory>) linker.requestBinding(
                        "com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", LibraryUpdate.class);
        _entitlementService =
                (Binding<EntitlementService>) linker.requestBinding(
                        "com.ixvevo.android.discover.entitlement.EntitlementService", LibraryUpdate.class);
        _renditionUtils =
                (Binding<RenditionUtils>) linker.requestBinding(
                        "com.ixvevo.android.discover.utils.RenditionUtils", LibraryUpdate.class);
        _distributionService =
                (Binding<DistributionService>) linker.requestBinding(
                        "com.ixvevo.android.discover.distribution.DistributionService", LibraryUpdate.class);
        _folioFactory =
                (Binding<FolioFactory>) linker.requestBinding(
                        "com.ixvevo.android.discover.model.FolioFactory", LibraryUpdate.class);
        _settingsService =
                (Binding<SettingsService>) linker.requestBinding(
                        "com.ixvevo.android.discover.configuration.SettingsService", LibraryUpdate.class);
        // The members key with mustHaveInjections false lets Operation have no injected fields at
        // all, and the final true marks the request as a library binding.
        supertype =
                (Binding<Operation>) linker.requestBinding(
                        "members/com.ixvevo.android.discover.library.operation.Operation", LibraryUpdate.class,
                        false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Every dependency goes into the members set and none into the get set, because this
        // binding never provides an instance.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_purchasingServiceFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_renditionUtils);
        injectMembersBindings.add(_distributionService);
        injectMembersBindings.add(_folioFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(LibraryUpdate object) {
        // Each get() returns the instance from the binding resolved in attach.
        object._persistenceManager =
                _persistenceManager.get();
        object._purchasingServiceFactory =
                _purchasingServiceFactory.get();
        object._entitlementService =
                _entitlementService.get();
        object._renditionUtils =
                _renditionUtils.get();
        object._distributionService =
                _distributionService.get();
        object._folioFactory =
                _folioFactory.get();
        object._settingsService =
                _settingsService.get();
        // Runs last, after this class's own fields are set, so Operation's members are filled on
        // the same object.
        supertype.injectMembers(object);
    }

}
