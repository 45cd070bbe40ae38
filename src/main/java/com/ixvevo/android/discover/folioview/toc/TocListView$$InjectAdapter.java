/*
 * Lets Dagger fill the three injected fields of an existing TocListView. attach resolves bindings
 * for FolioViewModel, NavigationController and FolioViewUtils through the Linker. getDependencies
 * reports all three as members-injection dependencies, and injectMembers assigns each binding's
 * value to the matching field. attach has to run first, because the other two methods use the
 * binding fields it sets.
 */
package com.ixvevo.android.discover.folioview.toc;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListView$$InjectAdapter extends Binding<TocListView> implements MembersInjector<TocListView> {
  private Binding<FolioViewModel> _viewModel;
  private Binding<NavigationController> _navController;
  private Binding<FolioViewUtils> _folioViewUtils;

  public TocListView$$InjectAdapter() {
    // The null provide key limits this binding to injecting members, so it never creates a
    // TocListView itself.
    super(null, "members/com.ixvevo.android.discover.folioview.toc.TocListView", false, com.ixvevo.android.discover.folioview.toc.TocListView.class);
  }
  @Override
  public void attach(Linker linker) {
    _viewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", com.ixvevo.android.discover.folioview.toc.TocListView.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", com.ixvevo.android.discover.folioview.toc.TocListView.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", com.ixvevo.android.discover.folioview.toc.TocListView.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewModel);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_folioViewUtils);
  }
  @Override
  public void injectMembers(TocListView object) {
    // The view's constructor reads _viewModel right after injection to find the current folio.
    object._viewModel = _viewModel.get();
    object._navController = _navController.get();
    object._folioViewUtils = _folioViewUtils.get();
  }
}
