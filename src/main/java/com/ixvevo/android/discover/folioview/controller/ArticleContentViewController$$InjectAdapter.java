/*
 * Connects Dagger's runtime linker to the seven injectable fields of ArticleContentViewController.
 * attach asks the Linker for one binding per dependency, keyed by the dependency's fully qualified
 * class name. getDependencies reports those same bindings as members-injection dependencies so the
 * graph can link them. injectMembers then copies each binding's value into the matching field.
 * attach must run before the other two methods, because until then every binding field is null.
 */
package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.analytics.AnalyticsFolioController;
import com.ixvevo.android.discover.content.ContentFactory;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.content.overlays.OverlayFactory;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleContentViewController>} implementation which satisfies
 * Dagger's requirements for injecting the different fields declared in ArticleContentViewController.
 *
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController>
        implements MembersInjector<ArticleContentViewController> {
  /**
   * Each of these binding fields is filled by attach and read by getDependencies and
   * injectMembers; all of them stay null before attach runs.
   */
  private Binding<ViewFactory> _viewFactory;
  private Binding<ContentFactory> _contentFactory;
  private Binding<OverlayFactory> _overlayFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;

  /**
   * Only a members key is given and the provide key is null, so this binding fills instances that
   * already exist rather than creating them; false marks it as not a singleton.
   */
  public ArticleContentViewController$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.folioview.controller.ArticleContentViewController", false, ArticleContentViewController.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method requests the bindings for the {@code @Inject}-annotated fields of
   * {@code ArticleContentViewController}.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request names the controller class as the requester of the binding, next to the
    // dependency's fully qualified class name used as the key.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.factories.ViewFactory", ArticleContentViewController.class);
    _contentFactory = (Binding<ContentFactory>) linker.requestBinding("com.ixvevo.android.discover.content.ContentFactory", ArticleContentViewController.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.ixvevo.android.discover.content.overlays.OverlayFactory", ArticleContentViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) linker.requestBinding("com.ixvevo.android.discover.analytics.AnalyticsFolioController", ArticleContentViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ixvevo.android.discover.content.MemoryManager", ArticleContentViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method adds the member injection bindings of
   * {@code ArticleContentViewController}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings go into injectMembersBindings and none into bindings, because the
    // controller receives them through fields and not through constructor parameters.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_overlayFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * {@inheritDoc}
   *
   * <p>This method assigns values to all {@link javax.inject.Inject @Inject}-annotated fields
   * of the specified {@code instance}.
   */
  @Override
  public void injectMembers(ArticleContentViewController object) {
    // The fields are assigned by direct access, so the controller's @Inject fields must not be
    // private. Each get() returns what the linked binding provides at the time of the call.
    object._viewFactory = _viewFactory.get();
    object._contentFactory = _contentFactory.get();
    object._overlayFactory = _overlayFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
  }
}
