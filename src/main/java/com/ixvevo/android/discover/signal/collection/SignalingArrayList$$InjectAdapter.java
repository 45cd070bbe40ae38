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
public final class SignalingArrayList$$InjectAdapter extends Binding<com.ixvevo.android.discover.signal.collection.SignalingArrayList> implements Provider<com.ixvevo.android.discover.signal.collection.SignalingArrayList> {

  /**
   * The false flag marks this binding as not a singleton, so each get() builds a new list.
   */
  public SignalingArrayList$$InjectAdapter() {
    super("com.ixvevo.android.discover.signal.collection.SignalingArrayList<E>", "members/com.ixvevo.android.discover.signal.collection.SignalingArrayList", false, com.ixvevo.android.discover.signal.collection.SignalingArrayList.class);
  }

  @Override
  public com.ixvevo.android.discover.signal.collection.SignalingArrayList get() {
    // No member injection happens here. The only @Inject field is static and is set by the static
    // injection class.
    return new com.ixvevo.android.discover.signal.collection.SignalingArrayList();
  }

}
