/*
 * Dagger binding that supplies NotificationHelper to the object graph through its no-argument
 * constructor, without linking any other bindings.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.NotificationHelper", "members/com.ixvevo.android.discover.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}
