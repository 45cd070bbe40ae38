/*
 * Dagger binding that fills the eleven injected fields of FolioViewController without constructing
 * it. attach looks up one binding per dependency through the linker, getDependencies reports those
 * bindings to the graph, and injectMembers copies each binding's instance into the matching field.
 * attach must run before the other two methods, because the binding fields stay null until it has
 * been called.
 */
package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.analytics.AnalyticsFolioController;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  public FolioViewController$$InjectAdapter() {
    // A null provide key with only a members key means this binding can inject an existing
    // instance but never create one. The false flag marks it as not a singleton.
    super(null, "members/com.ixvevo.android.discover.folioview.controller.FolioViewController", false, FolioViewController.class);
  }

  /**
   * Each key is the fully qualified class name of the dependency type. Passing
   * FolioViewController.class as the requester lets the linker name the dependent class when a
   * binding cannot be resolved.
   */
  @Override
  public void attach(Linker linker) {
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.ixvevo.android.discover.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ixvevo.android.discover.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ixvevo.android.discover.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ixvevo.android.discover.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Every binding goes into the members-injection set and getBindings is left untouched. The
   * controller's constructor takes a Folio and a Context that the graph does not supply, so no
   * constructor dependencies exist.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * FolioViewController's constructor injects itself through the application graph before it calls
   * _viewFactory.createFolioView. Every field assigned here must therefore be set by the time that
   * constructor reaches its first use of an injected service.
   */
  @Override
  public void injectMembers(FolioViewController object) {
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}
