/*
 * Dagger 1 binding for ConfigurationApi. attach must be called by the Linker before anything else:
 * it resolves the DeviceUtils and ExternalIntentHandler bindings, which get passes to the
 * constructor in that order, plus the JsApiService members binding. getDependencies reports all
 * three for graph validation, and get injects the superclass members into each new instance before
 * returning it.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link com.ixvevo.android.discover.jsapi.ConfigurationApi}.
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi>
    implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {

  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // false matches the absence of @Singleton on ConfigurationApi, so every get call builds a
    // fresh instance.
    super("com.ixvevo.android.discover.jsapi.ConfigurationApi",
        "members/com.ixvevo.android.discover.jsapi.ConfigurationApi",
        /* singleton = */ false, ConfigurationApi.class);
  }

  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.ExternalIntentHandler", ConfigurationApi.class);
    // With mustHaveInjections false, linking succeeds even if JsApiService has no injected fields.
    supertype = (Binding<JsApiService>) linker.requestBinding(
        "members/com.ixvevo.android.discover.jsapi.JsApiService", ConfigurationApi.class,
        /* mustHaveInjections = */ false, /* library = */ true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(deviceUtils);
    get.add(externalIntentHandler);
    injectMembers.add(supertype);
  }

  @Override public ConfigurationApi get() {
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ConfigurationApi object) {
    supertype.injectMembers(object);
  }

}
