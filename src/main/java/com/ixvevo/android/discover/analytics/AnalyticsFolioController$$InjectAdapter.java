/*
 * Supplies Dagger's object graph with AnalyticsFolioController instances and injects their
 * FolioViewUtils and TrackerService fields. attach looks up both bindings by key, and
 * getDependencies lists them as members-injection dependencies. get builds the controller with its
 * no-argument constructor and then calls injectMembers. attach has to run first, because get and
 * injectMembers dereference the stored bindings.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link AnalyticsFolioController}.
 */
public final class AnalyticsFolioController$$InjectAdapter extends Binding<AnalyticsFolioController> implements MembersInjector<AnalyticsFolioController>, Provider<AnalyticsFolioController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public AnalyticsFolioController$$InjectAdapter() {
    // true flags the binding as a singleton. The members key lets the graph inject fields into an
    // instance it did not construct itself.
    super("com.ixvevo.android.discover.analytics.AnalyticsFolioController", "members/com.ixvevo.android.discover.analytics.AnalyticsFolioController", true, AnalyticsFolioController.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", AnalyticsFolioController.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", AnalyticsFolioController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    // Both bindings go into injectMembersBindings rather than getBindings, which records that they
    // feed field injection, not a constructor.
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public AnalyticsFolioController get() {
    AnalyticsFolioController result = new AnalyticsFolioController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsFolioController object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
