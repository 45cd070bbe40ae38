/*
 * Lets Dagger build TrackerServiceUtils through its constructor. attach asks the linker for the
 * AlertUtils and PreferencesService bindings, and getDependencies reports both of them. get then
 * constructs a new instance from their current values. attach must run before get, or the binding
 * fields are still null.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.PreferencesService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@code com.ixvevo.android.discover.analytics.TrackerServiceUtils}
 * and its members.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils>
    implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the class's @Singleton
    // annotation.
    super("com.ixvevo.android.discover.analytics.TrackerServiceUtils", "members/com.ixvevo.android.discover.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override public void attach(Linker linker) {
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(alertUtils);
    getBindings.add(preferenceService);
  }

  @Override public TrackerServiceUtils get() {
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }
}
