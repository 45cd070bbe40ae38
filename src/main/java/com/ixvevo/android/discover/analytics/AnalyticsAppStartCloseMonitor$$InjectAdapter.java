/*
 * Supplies Dagger's object graph with AnalyticsAppStartCloseMonitor instances. attach looks up the
 * SharedPreferencesFactory binding, and getDependencies reports it as a members-injection
 * dependency. get builds the monitor with its no-argument constructor and then fills the field
 * through injectMembers. attach must run before get or injectMembers, because both read the
 * binding it stores.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.utils.SharedPreferencesFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binder} of {@link AnalyticsAppStartCloseMonitor}.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements MembersInjector<AnalyticsAppStartCloseMonitor>, Provider<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The two keys name the provided type and its members-injection entry. true marks the binding
    // as a singleton, which matches the class's annotation.
    super("com.ixvevo.android.discover.analytics.AnalyticsAppStartCloseMonitor", "members/com.ixvevo.android.discover.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}
