/*
 * Builds and fills TrackerService instances for a Dagger 1 object graph. The linker first calls
 * attach, which looks up a binding for each dependency by its fully qualified key; getDependencies
 * then reports which bindings feed the constructor and which feed fields. get constructs the
 * object from the two constructor bindings and then runs injectMembers, so every instance it
 * returns has all six fields assigned. attach must run before get or injectMembers, or the binding
 * fields are still null.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger-generated injector for TrackerService.
 */
public final class TrackerService$$InjectAdapter extends Binding<TrackerService> implements MembersInjector<TrackerService>, Provider<TrackerService> {
  /**
   * These two feed the constructor, in the order of its parameters: preferences first, then the
   * signal factory.
   */
  private Binding<PreferencesService> constructorPreferenceService;
  private Binding<SignalFactory> constructorSignalFactory;
  /**
   * These six feed the fields of the same names in injectMembers.
   */
  private Binding<SettingsService> fieldSettingsService;
  private Binding<SignalFactory> fieldSignalFactory;
  private Binding<OmnitureTracker> fieldDefaultTracker;
  private Binding<DeviceUtils> fieldDeviceUtils;
  private Binding<NetworkUtils> fieldNetworkUtils;
  private Binding<PreferencesService> fieldPreferenceService;

  public TrackerService$$InjectAdapter() {
    // The first key serves whole instances and the second serves members-only injection; true
    // marks the binding as a singleton.
    super("com.ixvevo.android.discover.analytics.TrackerService", "members/com.ixvevo.android.discover.analytics.TrackerService", true, TrackerService.class);
  }
  @Override public void attach(Linker linker) {
    constructorPreferenceService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", TrackerService.class);
    constructorSignalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", TrackerService.class);
    fieldSettingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", TrackerService.class);
    fieldSignalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", TrackerService.class);
    fieldDefaultTracker = (Binding<OmnitureTracker>) linker.requestBinding("com.ixvevo.android.discover.analytics.OmnitureTracker", TrackerService.class);
    fieldDeviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", TrackerService.class);
    fieldNetworkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", TrackerService.class);
    fieldPreferenceService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", TrackerService.class);
  }
  /**
   * Constructor bindings go into getBindings and field bindings into injectMembersBindings, so the
   * linker resolves both groups.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(constructorPreferenceService);
    getBindings.add(constructorSignalFactory);
    injectMembersBindings.add(fieldSettingsService);
    injectMembersBindings.add(fieldSignalFactory);
    injectMembersBindings.add(fieldDefaultTracker);
    injectMembersBindings.add(fieldDeviceUtils);
    injectMembersBindings.add(fieldNetworkUtils);
    injectMembersBindings.add(fieldPreferenceService);
  }
  @Override public TrackerService get() {
    // The constructor registers listeners with the instances passed here; injectMembers then
    // assigns _preferenceService and _signalFactory again from their separate field bindings.
    TrackerService result = new TrackerService(constructorPreferenceService.get(), constructorSignalFactory.get());
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(TrackerService object) {
    object._settingsService = fieldSettingsService.get();
    object._signalFactory = fieldSignalFactory.get();
    object._defaultTracker = fieldDefaultTracker.get();
    object._deviceUtils = fieldDeviceUtils.get();
    object._networkUtils = fieldNetworkUtils.get();
    object._preferenceService = fieldPreferenceService.get();
  }
}
