/*
 * Dagger binding that builds AuthProgressDialogFactory instances. The factory has no injected
 * fields, so get only calls the constructor.
 */
package com.ixvevo.android.discover.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.auth.AuthProgressDialogFactory}.
 */
@SuppressWarnings("all")
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory> implements Provider<AuthProgressDialogFactory> {
  public AuthProgressDialogFactory$$InjectAdapter() {
    // The two keys name the provided type and its members injection, and the true flag marks the
    // binding as singleton.
    super("com.ixvevo.android.discover.auth.AuthProgressDialogFactory", "members/com.ixvevo.android.discover.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
  }

  @Override
  public AuthProgressDialogFactory get() {
    AuthProgressDialogFactory result = new AuthProgressDialogFactory();
    return result;
  }

}
