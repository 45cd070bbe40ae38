/*
 * Dagger 1 binding that supplies the single AnalyticsApi of the object graph. The Linker calls
 * attach first to resolve the TrackerService binding and the members binding of JsApiService, and
 * getDependencies reports both. get then builds AnalyticsApi with the tracker and runs the
 * superclass member injection on it, so calling get or injectMembers before attach would hit null
 * fields.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link com.ixvevo.android.discover.jsapi.AnalyticsApi}.
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi>
    implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {

  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The "members/" key names the injection-only binding, and true marks this binding as
    // singleton, matching the @Singleton on AnalyticsApi.
    super("com.ixvevo.android.discover.jsapi.AnalyticsApi",
        "members/com.ixvevo.android.discover.jsapi.AnalyticsApi",
        /* singleton = */ true, AnalyticsApi.class);
  }

  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding(
        "com.ixvevo.android.discover.analytics.TrackerService", AnalyticsApi.class);
    // With mustHaveInjections false, linking succeeds even if JsApiService declares no injected
    // fields.
    supertype = (Binding<JsApiService>) linker.requestBinding(
        "members/com.ixvevo.android.discover.jsapi.JsApiService", AnalyticsApi.class,
        /* mustHaveInjections = */ false, /* library = */ true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(trackerService);
    injectMembers.add(supertype);
  }

  @Override public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AnalyticsApi object) {
    supertype.injectMembers(object);
  }

}
