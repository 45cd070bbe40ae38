/*
 * Dagger binding that supplies HttpUrlConnectionFactory by calling its no-argument constructor,
 * with no dependencies to link.
 */
package com.ixvevo.android.discover.net;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * dagger injection stuff
 */
public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Passes the provider key, the members key, the singleton flag set to true, and the class that
    // requires the binding.
    super("com.ixvevo.android.discover.net.HttpUrlConnectionFactory", "members/com.ixvevo.android.discover.net.HttpUrlConnectionFactory", true, HttpUrlConnectionFactory.class);
  }

  @Override public HttpUrlConnectionFactory get() {
    return new HttpUrlConnectionFactory();
  }
}
