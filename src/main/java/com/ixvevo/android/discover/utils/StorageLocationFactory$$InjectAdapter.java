/*
 * Gives Dagger a Provider for StorageLocationFactory. get returns a new instance from the
 * no-argument constructor with nothing to link or inject, and the true argument registers it as a
 * singleton.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory> implements Provider<StorageLocationFactory> {

  public StorageLocationFactory$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.StorageLocationFactory", "members/com.ixvevo.android.discover.utils.StorageLocationFactory", true, StorageLocationFactory.class);
  }

  @Override
  public StorageLocationFactory get() {
    StorageLocationFactory result = new StorageLocationFactory();
    return result;
  }

}
