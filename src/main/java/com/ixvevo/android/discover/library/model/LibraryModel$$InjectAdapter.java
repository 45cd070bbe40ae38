/*
 * Dagger binding for LibraryModel. attach resolves nine dependency bindings, and getDependencies
 * splits them into two constructor arguments and seven field injections. get calls the constructor
 * and then injectMembers. SignalFactory is requested twice under the same key: once for the
 * constructor argument and once for the _signalFactory field.
 */
package com.ixvevo.android.discover.library.model;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A manifest of {@code LibraryModel}'s dependencies.
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements Provider<LibraryModel>, MembersInjector<LibraryModel> {
  private Binding<SignalFactory> signalFactoryBinding;
  private Binding<AuthenticationProvider> authenticationProviderBinding;
  private Binding<PersistenceManager> persistenceManagerBinding;
  private Binding<OperationFactory> operationFactoryBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<FolioFactory> folioFactoryBinding;
  private Binding<AssetUtils> assetUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  /**
   * Supplies the constructor's SignalFactory argument; it is kept apart from signalFactoryBinding,
   * which feeds the field of the same type.
   */
  private Binding<SignalFactory> signalFactoryParamBinding;

  public LibraryModel$$InjectAdapter() {
    // true marks the binding as a singleton, which matches @Singleton on LibraryModel.
    super("com.ixvevo.android.discover.library.model.LibraryModel", "members/com.ixvevo.android.discover.library.model.LibraryModel", true, LibraryModel.class);
  }

  @Override
  public void attach(Linker linker) {
    signalFactoryParamBinding = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", LibraryModel.class);
    authenticationProviderBinding = (Binding<AuthenticationProvider>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationProvider", LibraryModel.class);
    persistenceManagerBinding = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", LibraryModel.class);
    operationFactoryBinding = (Binding<OperationFactory>) linker.requestBinding("com.ixvevo.android.discover.library.operation.OperationFactory", LibraryModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", LibraryModel.class);
    folioFactoryBinding = (Binding<FolioFactory>) linker.requestBinding("com.ixvevo.android.discover.model.FolioFactory", LibraryModel.class);
    assetUtilsBinding = (Binding<AssetUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AssetUtils", LibraryModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", LibraryModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The constructor arguments go into getBindings because get reads them. The field bindings go
    // into injectMembersBindings because only injectMembers reads them.
    getBindings.add(signalFactoryParamBinding);
    getBindings.add(authenticationProviderBinding);
    injectMembersBindings.add(persistenceManagerBinding);
    injectMembersBindings.add(operationFactoryBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(signalFactoryBinding);
    injectMembersBindings.add(folioFactoryBinding);
    injectMembersBindings.add(assetUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
  }

  @Override
  public LibraryModel get() {
    // The constructor runs before injectMembers, so every injected field is still null inside it.
    // The constructor therefore works only with the SignalFactory and AuthenticationProvider it is
    // passed.
    LibraryModel result = new LibraryModel(signalFactoryParamBinding.get(), authenticationProviderBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // Assigns the package-private fields directly. Each assignment is independent of the others,
    // so their order carries no meaning.
    object._persistenceManager = persistenceManagerBinding.get();
    object._operationFactory = operationFactoryBinding.get();
    object._executor = executorBinding.get();
    object._signalFactory = signalFactoryBinding.get();
    object._folioFactory = folioFactoryBinding.get();
    object._assetUtils = assetUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
  }

}
