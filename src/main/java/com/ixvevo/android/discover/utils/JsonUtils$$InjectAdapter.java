/*
 * Supplies JsonUtils to the Dagger graph by calling its no-arg constructor, since there are no
 * fields to inject.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link JsonUtils}'s dependencies.
 */
public final class JsonUtils$$InjectAdapter extends Binding<JsonUtils> implements Provider<JsonUtils> {

  public JsonUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.JsonUtils", "members/com.ixvevo.android.discover.utils.JsonUtils", true, JsonUtils.class);
  }

  @Override
  public JsonUtils get() {
    JsonUtils result = new JsonUtils();
    return result;
  }
}
