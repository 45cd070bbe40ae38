/*
 * Supplies TimeUtils as a singleton binding with no dependencies, so it needs no attach step and
 * get just calls the no-argument constructor.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

  public TimeUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.TimeUtils", "members/com.ixvevo.android.discover.utils.TimeUtils", true, TimeUtils.class);
  }

  @Override public TimeUtils get() {
    return new TimeUtils();
  }

}
