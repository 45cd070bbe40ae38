/*
 * Dagger 1 binding that supplies the single DeviceApi of the object graph. attach resolves
 * bindings for DeviceUtils, NetworkUtils and PurchasingServiceFactory, plus the JsApiService
 * members binding, and getDependencies hands the first three to the graph as constructor needs and
 * the last as a members need. get must follow attach: it builds DeviceApi from the three resolved
 * values, then applies the superclass member injection.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link com.ixvevo.android.discover.jsapi.DeviceApi}.
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi>
    implements MembersInjector<DeviceApi>, Provider<DeviceApi> {

  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton on DeviceApi.
    super("com.ixvevo.android.discover.jsapi.DeviceApi",
        "members/com.ixvevo.android.discover.jsapi.DeviceApi", /* singleton = */ true,
        DeviceApi.class);
  }

  @Override public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
        "com.ixvevo.android.discover.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
        "com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // mustHaveInjections false lets linking succeed even if JsApiService declares no injected
    // fields.
    supertype = (Binding<JsApiService>) linker.requestBinding(
        "members/com.ixvevo.android.discover.jsapi.JsApiService", DeviceApi.class,
        /* mustHaveInjections = */ false, /* library = */ true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(deviceUtils);
    get.add(networkUtils);
    get.add(purchasingServiceFactory);
    injectMembers.add(supertype);
  }

  @Override public DeviceApi get() {
    // The arguments follow the constructor order: device utilities, network utilities, purchasing
    // factory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DeviceApi object) {
    supertype.injectMembers(object);
  }

}
