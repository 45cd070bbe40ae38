package com.ixvevo.android.discover.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link WebViewClientFactory} that provides new instances.
 * 
 * @see "The {@code @Inject} documentation for constraints on this binding"
 */
public final class WebViewClientFactory$$InjectAdapter extends
		Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
	public WebViewClientFactory$$InjectAdapter() {
		// true marks the binding as singleton, matching @Singleton, so the graph reuses one
		// instance.
		super("com.ixvevo.android.discover.webview.WebViewClientFactory",
				"members/com.ixvevo.android.discover.webview.WebViewClientFactory",
				true, WebViewClientFactory.class);
	}

	@Override
	public WebViewClientFactory get() {
		// There are no injected members, so the constructor alone is enough.
		final WebViewClientFactory result = new WebViewClientFactory();
		return result;
	}
}
