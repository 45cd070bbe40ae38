/*
 * Dagger binding that fills the six injected fields of ArticleViewController. attach looks up a
 * binding for each dependency by its key. getDependencies reports all six as member-injection
 * dependencies so the linker resolves them. injectMembers then copies each binding's instance into
 * the matching field. attach must run before the other two methods, since they read the binding
 * fields it sets.
 */
package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<ArticleViewController>} implementation which satisfies
 * Dagger's required API for injection.
 */
public final class ArticleViewController$$InjectAdapter
    extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  public ArticleViewController$$InjectAdapter() {
    // Registered only under the members key, with no provide key and not as a singleton, so it
    // injects existing instances rather than creating them.
    super(null, "members/com.ixvevo.android.discover.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and the unchecked cast relies on the linker returning
    // a binding of that type.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.factories.ViewFactory", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ixvevo.android.discover.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Writing the fields directly works because the target fields have package access and this
    // class is in the same package.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }

}
