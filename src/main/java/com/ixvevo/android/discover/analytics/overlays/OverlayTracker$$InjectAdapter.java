/*
 * Dagger members injector for OverlayTracker that fills its FolioViewUtils and TrackerService
 * fields. The linker first resolves both bindings in attach, getDependencies then reports them as
 * members-injection dependencies, and injectMembers finally copies the provided instances into the
 * tracker's fields. attach has to run before injectMembers, or the binding fields are still null.
 */
package com.ixvevo.android.discover.analytics.overlays;

import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A JSR-330 "included" injector, establishing the dependency graph for statically-determinable dependencies
 * in the classes it includes.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements MembersInjector<OverlayTracker> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<TrackerService> _trackerService;

  public OverlayTracker$$InjectAdapter() {
    // Registers only a members key (no provide key), not as a singleton, with OverlayTracker as
    // the class that requires it.
    super(null, "members/com.ixvevo.android.discover.analytics.overlays.OverlayTracker", false, com.ixvevo.android.discover.analytics.overlays.OverlayTracker.class);
  }

  /**
   * Used internally to link bindings/providers together.
   */
  @Override
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, with OverlayTracker named as the
    // requirer for error reporting.
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", com.ixvevo.android.discover.analytics.overlays.OverlayTracker.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", com.ixvevo.android.discover.analytics.overlays.OverlayTracker.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_trackerService);
  }

  /**
   * Assigns package-visible and protected fields directly, which is why this adapter sits in the
   * same package as OverlayTracker.
   */
  @Override
  public void injectMembers(OverlayTracker object) {
    object._folioViewUtils = _folioViewUtils.get();
    object._trackerService = _trackerService.get();
  }

}
