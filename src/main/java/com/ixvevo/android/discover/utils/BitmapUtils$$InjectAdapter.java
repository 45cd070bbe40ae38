/*
 * Dagger binding that supplies BitmapUtils by calling its no-argument constructor, with no field
 * injection since the adapter implements only Provider.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link BitmapUtils}' constructor.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    // The provider key and members key name BitmapUtils, and true marks the binding as a
    // singleton, matching the class's @Singleton.
    super("com.ixvevo.android.discover.utils.BitmapUtils", "members/com.ixvevo.android.discover.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    return new BitmapUtils();
  }

}
