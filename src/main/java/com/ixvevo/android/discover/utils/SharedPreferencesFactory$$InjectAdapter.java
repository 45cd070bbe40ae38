/*
 * Lets Dagger create SharedPreferencesFactory: get returns a new instance from the no-argument
 * constructor. The factory has no injected fields, so nothing needs linking, and the true argument
 * marks it as a singleton binding.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  public SharedPreferencesFactory$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.SharedPreferencesFactory", "members/com.ixvevo.android.discover.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  @Override
  public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}
