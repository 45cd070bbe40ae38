/*
 * Dagger 1 binding that can construct a SettingsApi, passing a TrackerService into its @Inject
 * constructor, and also fill inherited fields through the JsApiService members binding. attach
 * resolves both bindings before get or injectMembers can run.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi> implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> jsApiServiceBinding;

  public SettingsApi$$InjectAdapter() {
    super("com.ixvevo.android.discover.jsapi.SettingsApi", "members/com.ixvevo.android.discover.jsapi.SettingsApi", false, com.ixvevo.android.discover.jsapi.SettingsApi.class);
  }
  @Override public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", com.ixvevo.android.discover.jsapi.SettingsApi.class);
    jsApiServiceBinding = (Binding<JsApiService>) linker.requestBinding("members/com.ixvevo.android.discover.jsapi.JsApiService", com.ixvevo.android.discover.jsapi.SettingsApi.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // TrackerService goes in getBindings because get() needs an instance of it for the
    // constructor. The superclass binding is needed only for member injection.
    getBindings.add(trackerService);
    injectMembersBindings.add(jsApiServiceBinding);
  }
  @Override public SettingsApi get() {
    SettingsApi result = new SettingsApi(trackerService.get());
    // Construction alone leaves inherited JsApiService fields unset, so each new instance gets
    // member injection before it is returned.
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(SettingsApi object) {
    jsApiServiceBinding.injectMembers(object);
  }
}
