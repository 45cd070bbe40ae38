package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 * This class is public for Dagger's internal implementation.
 * It should not be otherwise depended on.
 *
 * @see Binding
 */
public final class AssetUtils$$InjectAdapter extends Binding<com.ixvevo.android.discover.utils.AssetUtils> implements Provider<com.ixvevo.android.discover.utils.AssetUtils> {
  private Binding<android.content.Context> context;

  public AssetUtils$$InjectAdapter() {
    // The true flag marks a singleton binding, so a single AssetUtils holds the injected Context.
    super("com.ixvevo.android.discover.utils.AssetUtils", "members/com.ixvevo.android.discover.utils.AssetUtils", true, com.ixvevo.android.discover.utils.AssetUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<android.content.Context>) linker.requestBinding("android.content.Context", com.ixvevo.android.discover.utils.AssetUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Context is a constructor argument, so it is a get binding rather than a members binding.
    getBindings.add(context);
  }

  @Override
  public com.ixvevo.android.discover.utils.AssetUtils get() {
    return new com.ixvevo.android.discover.utils.AssetUtils(context.get());
  }

}
