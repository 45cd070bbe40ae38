package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding {@link InAppBrowserFragment} which can do member injection.
 * <p>
 * This binding depends on other bindings. Although they had no errors when this
 * binding was created, they may have errors of their own when they're used!
 * 
 * @see "The {@code @Inject} documentation for constraints on this binding"
 */
public final class InAppBrowserFragment$$InjectAdapter extends
		Binding<InAppBrowserFragment> implements
		MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<WebViewClientFactory> _webViewClientFactory;

	public InAppBrowserFragment$$InjectAdapter() {
		// false means not singleton, so every get() builds a new fragment.
		super("com.ixvevo.android.discover.webview.InAppBrowserFragment",
				"members/com.ixvevo.android.discover.webview.InAppBrowserFragment",
				false, InAppBrowserFragment.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		// Each key is the fully qualified type name the graph registers the binding under.
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding(
				"com.ixvevo.android.discover.web.WebViewUtils",
				InAppBrowserFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
				"com.ixvevo.android.discover.utils.ExternalIntentHandler",
				InAppBrowserFragment.class);
		_webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding(
				"com.ixvevo.android.discover.webview.WebViewClientFactory",
				InAppBrowserFragment.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		// All three are member dependencies. The no-argument constructor needs none.
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_webViewClientFactory);
	}

	@Override
	public InAppBrowserFragment get() {
		// The fragment's constructor already injects itself through the application graph.
		// injectMembers then assigns the same fields again from these bindings.
		final InAppBrowserFragment result = new InAppBrowserFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(final InAppBrowserFragment object) {
		// Direct assignment needs the fields to be non-private.
		object._webViewUtils = _webViewUtils.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._webViewClientFactory = _webViewClientFactory.get();
	}
}
