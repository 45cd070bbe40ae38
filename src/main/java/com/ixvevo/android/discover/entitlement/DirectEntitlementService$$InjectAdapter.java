/*
 * Dagger binding that builds the DirectEntitlementService singleton through constructor injection.
 * attach must run first: it asks the Linker for the bindings of the five constructor dependencies,
 * each keyed by its class name. getDependencies reports all five as get-time dependencies. get
 * then asks each binding for an instance and passes them in the constructor's order. Nothing is
 * injected into fields after construction.
 */
package com.ixvevo.android.discover.entitlement;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DirectEntitlementService} which supports constructor
 * injections.
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService>
    implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    // The third argument marks the binding as a singleton, matching the @Singleton annotation on
    // the service; the members key is the name under which member injection for the class is
    // requested.
    super("com.ixvevo.android.discover.entitlement.DirectEntitlementService", "members/com.ixvevo.android.discover.entitlement.DirectEntitlementService", true, DirectEntitlementService.class);
  }

  /**
   * Used internally by the Dependency Injection library to link the different
   * Bindings together.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", DirectEntitlementService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.HttpUtils", DirectEntitlementService.class);
    settingsService = (Binding<SettingsService>)linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", DirectEntitlementService.class);
    deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", DirectEntitlementService.class);
    // This key resolves to the DirectEntitlementParser adapter, whose get builds the parser and
    // then injects its BaseXmlParser members.
    xmlParser = (Binding<DirectEntitlementParser>)linker.requestBinding("com.ixvevo.android.discover.entitlement.DirectEntitlementParser", DirectEntitlementService.class);
  }

  /**
   * Used internally by the Dependency Injection library to gather the
   * dependencies for this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the get-time set because each is needed to call the constructor; the
    // members set stays empty since no fields are injected.
    getBindings.add(signalFactory);
    getBindings.add(httpUtils);
    getBindings.add(settingsService);
    getBindings.add(deviceUtils);
    getBindings.add(xmlParser);
  }

  /**
   * Used internally by the Dependency Injection library to provide a proxy for
   * a Singleton Binding.
   */
  @Override
  public DirectEntitlementService get() {
    // The argument order must match the constructor signature exactly, because every parameter is
    // passed by position.
    DirectEntitlementService result = new DirectEntitlementService(signalFactory.get(), httpUtils.get(), settingsService.get(), deviceUtils.get(), xmlParser.get());
    return result;
  }
}
