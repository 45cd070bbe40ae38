package com.ixvevo.android.discover.library.model;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.operation.OperationManager;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.RenditionUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link com.ixvevo.android.discover.library.model.LibraryViewModel}. Note that this implementation
 * is both a {@code Binding<LibraryViewModel>} and a {@code MembersInjector<LibraryViewModel>}. In other words, this binding injects both
 * {@link com.ixvevo.android.discover.library.model.LibraryViewModel} instances <strong>and</strong> the members of those instances.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
        implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {
  /**
   * The constructor parameter and the field are tracked as separate bindings even though both
   * request the same LibraryModel key.
   */
  private Binding<LibraryModel> constructorLibraryModel;
  private Binding<SignalFactory> constructorSignalFactory;

  private Binding<BackgroundExecutor> executor;
  private Binding<LibraryModel> fieldLibraryModel;
  private Binding<OperationManager> operationManager;
  private Binding<RenditionUtils> renditionUtils;
  private Binding<SettingsService> settingsService;

  public LibraryViewModel$$InjectAdapter() {
    // Arguments are the provider key, the members key, the singleton flag that matches @Singleton
    // on the class, and the class itself.
    super("com.ixvevo.android.discover.library.model.LibraryViewModel",
            "members/com.ixvevo.android.discover.library.model.LibraryViewModel", true,
            LibraryViewModel.class);
  }

  /**
   * Resolves the bindings for the constructor parameters and the injected fields.
   */
  @Override
  public void attach(Linker linker) {
    constructorSignalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", LibraryViewModel.class);
    constructorLibraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", LibraryViewModel.class);
    fieldLibraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", LibraryViewModel.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.RenditionUtils", LibraryViewModel.class);
    settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", LibraryViewModel.class);
    operationManager = (Binding<OperationManager>) linker.requestBinding("com.ixvevo.android.discover.library.operation.OperationManager", LibraryViewModel.class);
  }

  /**
   * Adds the constructor bindings to {@code baseBindings} and the bindings needed to inject members
   * to {@code injectMembersBindings}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> baseBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings are needed to create the instance. The field bindings are needed only
    // to inject its members.
    baseBindings.add(constructorSignalFactory);
    baseBindings.add(constructorLibraryModel);
    injectMembersBindings.add(fieldLibraryModel);
    injectMembersBindings.add(executor);
    injectMembersBindings.add(renditionUtils);
    injectMembersBindings.add(settingsService);
    injectMembersBindings.add(operationManager);
  }

  /**
   * Returns a fully injected instance of {@code LibraryViewModel}.
   */
  @Override
  public LibraryViewModel get() {
    // The constructor already injects itself through the application graph, and injectMembers then
    // assigns every field again with values from these bindings.
    LibraryViewModel result = new LibraryViewModel(constructorSignalFactory.get(), constructorLibraryModel.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members of {@code obj} that weren't injected through constructor injection.
   */
  @Override
  public void injectMembers(LibraryViewModel obj) {
    obj._libraryModel = fieldLibraryModel.get();
    obj._executor = executor.get();
    obj._renditionUtils = renditionUtils.get();
    obj._settingsService = settingsService.get();
    obj._operationManager = operationManager.get();
  }
}
