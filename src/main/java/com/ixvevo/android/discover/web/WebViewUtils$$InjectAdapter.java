/*
 * Dagger provider for WebViewUtils, registered as a singleton binding; get() builds it with its
 * no-argument constructor because it has no injected fields.
 */
package com.ixvevo.android.discover.web;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils> implements Provider<WebViewUtils> {

  public WebViewUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.web.WebViewUtils", "members/com.ixvevo.android.discover.web.WebViewUtils", true, WebViewUtils.class);
  }



  @Override
  public WebViewUtils get() {
    WebViewUtils result = new WebViewUtils();
    return result;
  }

}
