package com.ixvevo.android.discover.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One shared factory. Each call still returns a new client, so WebViews never share one.
 */
@Singleton
public class WebViewClientFactory {
	@Inject
	public WebViewClientFactory() {
	}

	/**
	 * Create an {@link InAppBrowserClient} for the InAppBrowserFragment
	 * 
	 * @return an {@link InAppBrowserClient}
	 */
	public InAppBrowserClient createInAppBrowserClient() {
		return new InAppBrowserClient();
	}

}
