package com.ixvevo.android.discover.library.settings;

import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that is used to provide instances of StorageSelectorFragment
 * and to inject dependencies into them.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment> implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {

  private Binding<BackgroundExecutor> _executor;
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<PreferencesService> _preferencesService;

  /**
   * Arguments are the provide key, the members key, a singleton flag and the requiring class.
   * false means every get() builds a new fragment.
   */
  public StorageSelectorFragment$$InjectAdapter() {
    super("com.ixvevo.android.discover.library.settings.StorageSelectorFragment", "members/com.ixvevo.android.discover.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified type names. Each one must match the declared type of the
    // matching injected field.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class);
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", StorageSelectorFragment.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", StorageSelectorFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", StorageSelectorFragment.class);
  }

  /**
   * Registers any bindings/providers that are required during injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are field injections, and the constructor takes no arguments, so they go into the
    // members set and getBindings stays empty.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_preferencesService);
  }

  /**
   * Returns a fully-injected instance of StorageSelectorFragment.
   */
  @Override public StorageSelectorFragment get() {
    // The no-argument constructor already injects itself from the application graph, so the fields
    // are assigned again here.
    StorageSelectorFragment result = new StorageSelectorFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members of {@code object} that are annotated with {@code @Inject}.
   */
  @Override public void injectMembers(StorageSelectorFragment object) {
    object._executor = _executor.get();
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
    object._preferencesService = _preferencesService.get();
  }

}
