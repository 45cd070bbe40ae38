/*
 * Dagger 1 binding that fills the @Inject fields of a ReadingApiMediator created elsewhere. It
 * offers no provider, so the graph can inject into an instance but cannot construct one. attach
 * resolves a binding for each of the seven API types plus the members binding of the JsApiMediator
 * superclass. getDependencies reports all eight as members-injection dependencies, and
 * injectMembers takes one instance from each API binding before handing the object to the
 * superclass binding. attach must run before injectMembers, because the binding fields stay null
 * until then.
 */
package com.ixvevo.android.discover.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator> implements MembersInjector<ReadingApiMediator> {
  /**
   * Each API binding is looked up by its fully qualified type name in attach, and its get()
   * supplies the value copied into the same-named field.
   */
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<JsApiMediator> jsApiMediatorBinding;

  public ReadingApiMediator$$InjectAdapter() {
    // A null provide key means no Provider exists for this type. The members key carries the
    // members/ prefix, and false marks the binding as not a singleton.
    super(null, "members/com.ixvevo.android.discover.jsapi.ReadingApiMediator", false, com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
  }
  @Override public void attach(Linker linker) {
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.TransactionApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.DialogApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.DeviceApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.ConfigurationApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.AnalyticsApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _readingApi = (Binding<ReadingApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.ReadingApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    _folioDataApi = (Binding<FolioDataApi>) linker.requestBinding("com.ixvevo.android.discover.jsapi.FolioDataApi", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class);
    // The members/ key asks for the superclass's field injector rather than an instance. false
    // means JsApiMediator need not declare @Inject members, and true marks it as a library
    // binding.
    jsApiMediatorBinding = (Binding<JsApiMediator>) linker.requestBinding("members/com.ixvevo.android.discover.jsapi.JsApiMediator", com.ixvevo.android.discover.jsapi.ReadingApiMediator.class, false, true);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(_readingApi);
    injectMembersBindings.add(_folioDataApi);
    injectMembersBindings.add(jsApiMediatorBinding);
  }
  @Override public void injectMembers(ReadingApiMediator object) {
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    object._readingApi = _readingApi.get();
    object._folioDataApi = _folioDataApi.get();
    jsApiMediatorBinding.injectMembers(object);
  }
}
