/*
 * Supplies TransactionApi instances to Dagger's object graph and fills their injected fields. The
 * Linker calls attach first, which looks up one binding per dependency by its key string.
 * getDependencies then reports those bindings to the graph. get and injectMembers read the fields
 * that attach sets, so they only work after attach. get builds the object with the no-argument
 * constructor and hands it to injectMembers, which assigns the five fields and then lets the
 * JsApiService members binding fill the inherited ones.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationManager;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding to inject the dependencies of the {@link com.ixvevo.android.discover.jsapi.TransactionApi}
 * constructor, and to inject the fields annotated with {@link javax.inject.Inject}.
 */
public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements MembersInjector<TransactionApi>, Provider<TransactionApi>
{
    /**
     * Each field holds the binding for one injected dependency of TransactionApi, and all of them
     * stay null until attach runs.
     */
    private Binding<OperationFactory> _libraryOperationFactory;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<LibraryModel> _libraryModel;
    private Binding<OperationManager> _operationManager;
    private Binding<BackgroundExecutor> _executor;
    /**
     * Members binding of the superclass, used only to inject the fields TransactionApi inherits
     * from JsApiService and never to construct anything.
     */
    private Binding<JsApiService> supertype;

    public TransactionApi$$InjectAdapter()
    {
        // The first key identifies the provided instance and the second the members injector; true
        // marks the binding as a singleton, in line with @Singleton on TransactionApi.
        super("com.ixvevo.android.discover.jsapi.TransactionApi",
            "members/com.ixvevo.android.discover.jsapi.TransactionApi", true,
            TransactionApi.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _libraryOperationFactory = (Binding<OperationFactory>)linker.requestBinding(
            "com.ixvevo.android.discover.library.operation.OperationFactory", TransactionApi.class);
        _authenticationProvider = (Binding<AuthenticationProvider>)linker.requestBinding(
            "com.ixvevo.android.discover.auth.AuthenticationProvider", TransactionApi.class);
        _libraryModel = (Binding<LibraryModel>)linker.requestBinding(
            "com.ixvevo.android.discover.library.model.LibraryModel", TransactionApi.class);
        _operationManager = (Binding<OperationManager>)linker.requestBinding(
            "com.ixvevo.android.discover.library.operation.OperationManager", TransactionApi.class);
        _executor = (Binding<BackgroundExecutor>)linker.requestBinding(
            "com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", TransactionApi.class);
        // The members/ prefix asks for field injection of JsApiService rather than a provider of
        // it.
        supertype = (Binding<JsApiService>)linker.requestBinding(
            "members/com.ixvevo.android.discover.jsapi.JsApiService", TransactionApi.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectedMembers, Set<Binding<?>> deps)
    {
        // All six bindings are reported, including the superclass members binding, so the graph
        // links the inherited dependencies too.
        deps.add(_libraryOperationFactory);
        deps.add(_authenticationProvider);
        deps.add(_libraryModel);
        deps.add(_operationManager);
        deps.add(_executor);
        deps.add(supertype);
    }

    @Override
    public TransactionApi get()
    {
        TransactionApi result = new TransactionApi();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(TransactionApi object)
    {
        object._libraryOperationFactory = _libraryOperationFactory.get();
        object._authenticationProvider = _authenticationProvider.get();
        object._libraryModel = _libraryModel.get();
        object._operationManager = _operationManager.get();
        object._executor = _executor.get();
        // Inherited fields are filled by the superclass binding after this class's own fields, not
        // assigned here.
        supertype.injectMembers(object);
    }

}
