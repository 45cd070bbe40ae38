/*
 * Dagger binding that builds PreferencesService from one dependency. attach looks up the
 * SharedPreferencesFactory binding by its fully qualified name, getDependencies reports it as a
 * constructor dependency, and get passes its instance to the constructor.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.PreferencesService", "members/com.ixvevo.android.discover.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    // Depends on attach having set the binding field first.
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}
