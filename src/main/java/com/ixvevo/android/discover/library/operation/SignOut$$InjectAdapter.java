/*
 * Builds SignOut instances and fills their injected fields for a Dagger object graph. attach looks
 * up one binding per dependency by key from the Linker, and getDependencies reports them for cycle
 * and graph checks. get constructs a SignOut and calls injectMembers, which copies each dependency
 * into the matching field and then hands the object to the Operation members binding. attach must
 * run before get or injectMembers, because every binding field stays null until then.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} for types which have {@code @Inject} members.
 */
public final class SignOut$$InjectAdapter
    extends Binding<SignOut>
    implements MembersInjector<SignOut>, Provider<SignOut>
{
    /**
     * Each of these six bindings supplies one injected field of SignOut and is set only by attach.
     */
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<EntitlementService> _entitlementService;
    private Binding<LibraryModel> _libraryModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SettingsService> _settingsService;
    /**
     * Members-only binding for the Operation superclass, used to inject inherited fields rather
     * than to create an object.
     */
    private Binding<Operation> supertype;

    public SignOut$$InjectAdapter()
    {
        // The first key serves requests for SignOut instances and the "members/" key serves
        // member-only injection; false marks the binding as not a singleton, so each get builds a
        // new object.
        super("com.ixvevo.android.discover.library.operation.SignOut",
            "members/com.ixvevo.android.discover.library.operation.SignOut",
            false, SignOut.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        _authenticationProvider =
            (Binding<AuthenticationProvider>)linker.requestBinding(
                "com.ixvevo.android.discover.auth.AuthenticationProvider",
                SignOut.class);
        _entitlementService =
            (Binding<EntitlementService>)linker.requestBinding(
                "com.ixvevo.android.discover.entitlement.EntitlementService",
                SignOut.class);
        _libraryModel =
            (Binding<LibraryModel>)linker.requestBinding(
                "com.ixvevo.android.discover.library.model.LibraryModel",
                SignOut.class);
        _networkUtils =
            (Binding<NetworkUtils>)linker.requestBinding(
                "com.ixvevo.android.discover.utils.NetworkUtils",
                SignOut.class);
        _persistenceManager =
            (Binding<PersistenceManager>)linker.requestBinding(
                "com.ixvevo.android.discover.persistence.PersistenceManager",
                SignOut.class);
        _settingsService =
            (Binding<SettingsService>)linker.requestBinding(
                "com.ixvevo.android.discover.configuration.SettingsService",
                SignOut.class);
        // Requested under the "members/" key so that only Operation's fields are injected into an
        // existing SignOut, with no second instance created.
        supertype =
            (Binding<Operation>)linker.requestBinding(
                "members/com.ixvevo.android.discover.library.operation.Operation",
                SignOut.class, false, true);
    }

    /**
     * Used internally obtain dependency information, such as for cyclical
     * graph detection.
     */
    @Override
    public void getDependencies(
        Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency goes into injectMembersBindings, and getBindings stays empty, because
        // construction uses the no-argument constructor and needs nothing.
        injectMembersBindings.add(_authenticationProvider);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public SignOut get()
    {
        // The protected constructor is reachable here because the adapter sits in the same package
        // as SignOut.
        SignOut result = new SignOut();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(SignOut object)
    {
        // Each get returns whatever its own binding provides, either a fresh or a shared instance.
        object._authenticationProvider = _authenticationProvider.get();
        object._entitlementService = _entitlementService.get();
        object._libraryModel = _libraryModel.get();
        object._networkUtils = _networkUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._settingsService = _settingsService.get();
        // Inherited Operation fields are injected last, after SignOut's own six fields are set.
        supertype.injectMembers(object);
    }

}
