/*
 * Builds ActivityLifecycleService through its constructor: attach resolves the MainApplication and
 * SignalFactory bindings by type name, and get passes their current instances as constructor
 * arguments. attach must run before get, or the binding fields are still null.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 * This class is public for Dagger's internal implementation.
 * It should not be otherwise depended on.
 *
 * @see Binding
 */
public final class ActivityLifecycleService$$InjectAdapter extends Binding<com.ixvevo.android.discover.utils.ActivityLifecycleService> implements Provider<com.ixvevo.android.discover.utils.ActivityLifecycleService> {
  private Binding<com.ixvevo.android.discover.MainApplication> app;
  private Binding<com.ixvevo.android.discover.signal.SignalFactory> signalFactory;

  public ActivityLifecycleService$$InjectAdapter() {
    // The true flag matches the @Singleton annotation on the service class.
    super("com.ixvevo.android.discover.utils.ActivityLifecycleService", "members/com.ixvevo.android.discover.utils.ActivityLifecycleService", true, com.ixvevo.android.discover.utils.ActivityLifecycleService.class);
  }

  @Override
  public void attach(Linker linker) {
    // The second argument names the class that needs the binding.
    app = (Binding<com.ixvevo.android.discover.MainApplication>) linker.requestBinding("com.ixvevo.android.discover.MainApplication", com.ixvevo.android.discover.utils.ActivityLifecycleService.class);
    signalFactory = (Binding<com.ixvevo.android.discover.signal.SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", com.ixvevo.android.discover.utils.ActivityLifecycleService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are constructor arguments, so they go into getBindings; the service has no injected
    // fields, which leaves injectMembersBindings empty.
    getBindings.add(app);
    getBindings.add(signalFactory);
  }

  @Override
  public com.ixvevo.android.discover.utils.ActivityLifecycleService get() {
    return new com.ixvevo.android.discover.utils.ActivityLifecycleService(app.get(), signalFactory.get());
  }

}
