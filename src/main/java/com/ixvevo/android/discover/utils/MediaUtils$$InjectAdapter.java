/*
 * Dagger binding that supplies MediaUtils to the object graph by calling its no-argument
 * constructor; it requests no other bindings.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class MediaUtils$$InjectAdapter extends Binding<MediaUtils> implements Provider<MediaUtils> {

  public MediaUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.MediaUtils", "members/com.ixvevo.android.discover.utils.MediaUtils", true, MediaUtils.class);
  }

  @Override
  public MediaUtils get() {
    return new MediaUtils();
  }

}
