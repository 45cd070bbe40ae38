package com.ixvevo.android.discover.library.settings;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding{@code <}{@link com.ixvevo.android.discover.library.settings.SettingsFragment}{@code >} used to inject members on instances of {@link com.ixvevo.android.discover.library.settings.SettingsFragment}.
 *
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment> implements MembersInjector<SettingsFragment>, Provider<SettingsFragment> { private Binding<SettingsService> _settingsService; private Binding<StorageUtils> _storageUtils; private Binding<FileUtils> _fileUtils;

  /**
   * Constructor.  Registers the binding keys; the binding is not a singleton.
   */
  public SettingsFragment$$InjectAdapter() {
    // The first key serves get(), and the "members/" key serves members injection. NOT_SINGLETON
    // means every get() builds a new fragment.
    super("com.ixvevo.android.discover.library.settings.SettingsFragment", "members/com.ixvevo.android.discover.library.settings.SettingsFragment", NOT_SINGLETON, SettingsFragment.class);
  }

  /**
   * Requests the bindings for the injected members.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names and must match the bound types exactly.
    // SettingsFragment is named as the class that requires them.
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", SettingsFragment.class);
    _storageUtils = (Binding<StorageUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", SettingsFragment.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", SettingsFragment.class);
  }

  /**
   * Tells Dagger what our dependencies are.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The fragment's constructor takes no injected arguments, so getBindings stays empty.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  /**
   * Main Dagger interface to obtain an instance of {@link com.ixvevo.android.discover.library.settings.SettingsFragment}.
   */
  @Override
  public SettingsFragment get() {
    SettingsFragment result = new SettingsFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Inject members on {@code target}.
   */
  @Override
  public void injectMembers(SettingsFragment target) {
    // attach must have run first, or these bindings are still null.
    target._settingsService = _settingsService.get();
    target._storageUtils = _storageUtils.get();
    target._fileUtils = _fileUtils.get();
  }
}
