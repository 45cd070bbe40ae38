package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding {@link Binding} for member injection of {@link com.ixvevo.android.discover.model.ContentImpl}.
 *
 */
public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<FileUtils> _fileUtils;
    private Binding<StorageUtils> _storageUtils;

    /**
     * Creates a new binding to inject members into {@link com.ixvevo.android.discover.model.ContentImpl}.
     */
    public ContentImpl$$InjectAdapter() {
        // The members key must match the string Dagger looks up for ContentImpl member injection;
        // false means not a singleton.
        super(null, "members/com.ixvevo.android.discover.model.ContentImpl", false, ContentImpl.class);
    }

    /**
     * Requests the bindings needed to inject {@link com.ixvevo.android.discover.model.ContentImpl}.
     *
     * @param bindings the Linker used for linking.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker bindings) {
        // Bindings are requested by fully qualified type name. Each name must match an @Inject
        // field type in ContentImpl, or linking fails.
        _persistenceManager = (Binding<PersistenceManager>) bindings.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", ContentImpl.class);
        _signalFactory = (Binding<SignalFactory>) bindings.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", ContentImpl.class);
        _executor = (Binding<BackgroundExecutor>) bindings.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", ContentImpl.class);
        _fileUtils = (Binding<FileUtils>) bindings.requestBinding("com.ixvevo.android.discover.utils.FileUtils", ContentImpl.class);
        _storageUtils = (Binding<StorageUtils>) bindings.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", ContentImpl.class);
    }

    /**
     * Injects any {@link @Inject} annotated fields in the given instance.
     *
     * @param object the instance in which to inject members.
     */
    @Override
    public void injectMembers(ContentImpl object) {
        // Fields are assigned directly, which depends on this class sharing ContentImpl's package
        // for their package-private access.
        object._persistenceManager = _persistenceManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._fileUtils = _fileUtils.get();
        object._storageUtils = _storageUtils.get();
    }

    /**
     * Adds the dependencies.
     *
     * @param getBindings the set to which to add dependencies.
     * @param injectMembersBindings the set to which to add dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Declared so the graph can validate these dependencies before injecting.
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_storageUtils);
    }

}
