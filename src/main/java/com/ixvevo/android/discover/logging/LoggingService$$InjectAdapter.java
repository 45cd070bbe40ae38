package com.ixvevo.android.discover.logging;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that is used to provide instances of LoggingService
 * and to inject dependencies into them.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService> implements MembersInjector<LoggingService>, Provider<LoggingService> {

  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // The true flag makes this a singleton binding, so one LoggingService is shared per graph,
    // matching @Singleton.
    super("com.ixvevo.android.discover.logging.LoggingService", "members/com.ixvevo.android.discover.logging.LoggingService", true, LoggingService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // The keys are fully qualified type names. Each must match the declared type of the matching
    // injected field.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }

  /**
   * Registers any bindings/providers that are required during injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a field, so they all go into the members set; the @Inject constructor
    // takes nothing.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns a fully-injected instance of LoggingService.
   */
  @Override public LoggingService get() {
    // The fields are still null while the constructor runs and are only set by injectMembers.
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any members of {@code object} that are annotated with {@code @Inject}.
   */
  @Override public void injectMembers(LoggingService object) {
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
