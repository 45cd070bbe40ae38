/*
 * Connects the fragment to dagger's runtime object graph. attach asks the linker for one binding
 * per injected dependency and keeps it in a field. getDependencies reports those sixteen bindings
 * so the graph can link and check them. injectMembers reads a value from each binding and writes
 * it into the fragment field of the same name, and get builds a fragment with its no-argument
 * constructor and then injects it. attach must run before the other methods, because until then
 * every binding field is null.
 */
package com.ixvevo.android.discover;

import com.ixvevo.android.discover.analytics.TrackerServiceUtils;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.PreviewCachingStrategyFactory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.model.LibraryViewModel;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that supports field and method injections, and constructor
 * dependencies.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment>
implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * There is one field per injected fragment field. attach fills each one, and getDependencies and
   * injectMembers read them, so adding a dependency means touching all four places in step.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // The first key is the one other bindings use to obtain a fragment, and the second is the key
    // for members-only injection. false marks the binding as not a singleton, so each get call
    // returns a fresh fragment. The class is passed as the object that requires the binding.
    super("com.ixvevo.android.discover.NativeLibraryFragment", "members/com.ixvevo.android.discover.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name with no qualifier, so it resolves
    // only if some module provides exactly that type. The fragment class is passed as the
    // requester so that a missing binding is reported against it.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("com.ixvevo.android.discover.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ixvevo.android.discover.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ixvevo.android.discover.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AlertUtils", NativeLibraryFragment.class);
  }

  /**
   * Used internally to get dependencies for the given binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectTypeBindings) {
    // All sixteen bindings go into the set for full type injection and none into the members-only
    // set, since the fragment needs ready instances of each. If attach has not run, nulls are
    // added here instead of bindings.
    injectTypeBindings.add(_cachingStrategyFactory);
    injectTypeBindings.add(_libraryModel);
    injectTypeBindings.add(_libraryViewModel);
    injectTypeBindings.add(_externalIntentHandler);
    injectTypeBindings.add(_deviceUtils);
    injectTypeBindings.add(_settingsService);
    injectTypeBindings.add(_purchasingServiceFactory);
    injectTypeBindings.add(_previewProvider);
    injectTypeBindings.add(_authenticationProvider);
    injectTypeBindings.add(_executor);
    injectTypeBindings.add(_networkUtils);
    injectTypeBindings.add(_bitmapFactory);
    injectTypeBindings.add(_threadUtils);
    injectTypeBindings.add(_preferencesService);
    injectTypeBindings.add(_trackerServiceUtils);
    injectTypeBindings.add(_alertUtils);
  }

  /**
   * Returns a new, fully injected instance of the fragment.
   */
  @Override
  public NativeLibraryFragment get() {
    // No constructor parameters are injected; every dependency reaches the new fragment through
    // the field assignments in injectMembers.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // The fields are written directly, so they must stay non-private and in this package, and each
    // name here must match a field on the fragment. Whether get returns a shared or a new object
    // is decided by each dependency's own binding. No assignment depends on the order of the
    // others.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }

}
