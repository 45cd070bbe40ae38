/*
 * Dagger binding that supplies ContentLifecycleDelegateFactory through its no-argument
 * constructor; the constructor registers the provide and members keys and flags the binding as
 * singleton.
 */
package com.ixvevo.android.discover.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory> implements Provider<ContentLifecycleDelegateFactory> {
  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    super("com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory", "members/com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    return new ContentLifecycleDelegateFactory();
  }

}
