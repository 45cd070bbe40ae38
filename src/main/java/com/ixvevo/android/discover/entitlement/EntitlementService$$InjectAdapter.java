/*
 * Supplies EntitlementService instances to Dagger's object graph. attach asks the linker for nine
 * bindings keyed by fully qualified type names, and getDependencies reports them split into
 * constructor needs and field needs. get builds the service from the three constructor bindings
 * and then fills its six fields through injectMembers. attach has to run before get or
 * injectMembers, because until then every binding field is null.
 */
package com.ixvevo.android.discover.entitlement;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.SharedPreferencesFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs an {@link EntitlementService} and injects its fields.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements dagger.MembersInjector<com.ixvevo.android.discover.entitlement.EntitlementService>, Provider<com.ixvevo.android.discover.entitlement.EntitlementService> {
  /**
   * The three parameter_ bindings feed the constructor; the underscore bindings feed the injected
   * fields of the same names.
   */
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<BackgroundExecutor> parameter_backgroundExecutor;
  private Binding<SharedPreferencesFactory> parameter_sharedPrefsFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntitlementXmlParser> _xmlParser;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementService> _directEntitlementService;
  private Binding<LoggingService> _loggingService;
  
  public EntitlementService$$InjectAdapter() {
    // The first key is used when providing instances and the second when only injecting members.
    // true marks the binding as a singleton, matching the class's Singleton annotation, and the
    // class is passed as the requiring object.
    super("com.ixvevo.android.discover.entitlement.EntitlementService", "members/com.ixvevo.android.discover.entitlement.EntitlementService", true, com.ixvevo.android.discover.entitlement.EntitlementService.class);
  }
  
  @Override public void attach(Linker linker) {
    // Each request names the dependency by its type name and passes EntitlementService.class as
    // the requiring object.
    parameter_signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    parameter_backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    parameter_sharedPrefsFactory = (Binding<SharedPreferencesFactory>)linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _httpUtils = (Binding<HttpUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.HttpUtils", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _xmlParser = (Binding<EntitlementXmlParser>)linker.requestBinding("com.ixvevo.android.discover.entitlement.EntitlementXmlParser", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _directEntitlementService = (Binding<DirectEntitlementService>)linker.requestBinding("com.ixvevo.android.discover.entitlement.DirectEntitlementService", com.ixvevo.android.discover.entitlement.EntitlementService.class);
    _loggingService = (Binding<LoggingService>)linker.requestBinding("com.ixvevo.android.discover.logging.LoggingService", com.ixvevo.android.discover.entitlement.EntitlementService.class);
  }
  
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings, so
    // the graph can tell which dependencies are needed to create the object and which only to
    // inject it.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_backgroundExecutor);
    getBindings.add(parameter_sharedPrefsFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_directEntitlementService);
    injectMembersBindings.add(_loggingService);
  }
  
  @Override public com.ixvevo.android.discover.entitlement.EntitlementService get() {
    // Argument order must match the EntitlementService constructor: signal factory, background
    // executor, shared preferences factory. The constructor already submits a background task
    // before the fields below are set, but that task only uses the preferences factory passed
    // here.
    com.ixvevo.android.discover.entitlement.EntitlementService result = new com.ixvevo.android.discover.entitlement.EntitlementService(parameter_signalFactory.get(), parameter_backgroundExecutor.get(), parameter_sharedPrefsFactory.get());
    injectMembers(result);
    return result;
  }
  
  @Override public void injectMembers(com.ixvevo.android.discover.entitlement.EntitlementService object) {
    // Assigns the package-private fields directly, so this adapter has to stay in
    // EntitlementService's package; each dependency is resolved through its own binding's get().
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._xmlParser = _xmlParser.get();
    object._deviceUtils = _deviceUtils.get();
    object._directEntitlementService = _directEntitlementService.get();
    object._loggingService = _loggingService.get();
  }
}
