package com.ixvevo.android.discover.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 * This class is public for Dagger's internal implementation.
 * It should not be otherwise depended on.
 *
 * @see Binding
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<com.ixvevo.android.discover.signal.collection.SignalingHashMap> implements Provider<com.ixvevo.android.discover.signal.collection.SignalingHashMap> {

  /**
   * The false flag marks this binding as not a singleton, so each injection gets a new map.
   */
  public SignalingHashMap$$InjectAdapter() {
    super("com.ixvevo.android.discover.signal.collection.SignalingHashMap<K, V>", "members/com.ixvevo.android.discover.signal.collection.SignalingHashMap", false, com.ixvevo.android.discover.signal.collection.SignalingHashMap.class);
  }

  @Override
  public com.ixvevo.android.discover.signal.collection.SignalingHashMap get() {
    // The static _signalFactory is set by the static injection class, not here.
    return new com.ixvevo.android.discover.signal.collection.SignalingHashMap();
  }

}
