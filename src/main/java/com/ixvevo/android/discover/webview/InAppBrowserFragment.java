package com.ixvevo.android.discover.webview;

import android.app.ActionBar;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.adobe.widget.ProgressBar;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.web.WebViewUtils;

import javax.inject.Inject;

/**
 * Hosts a WebView with back, forward, stop/refresh and open-externally buttons in the action bar.
 * The view is built once and kept for the fragment's lifetime.
 */
public class InAppBrowserFragment extends Fragment {
	@Inject
	WebViewUtils _webViewUtils;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	@Inject
	WebViewClientFactory _webViewClientFactory;

	private ViewGroup _containerView = null;
	private WebView _webView = null;
	private ProgressBar _progressBar = null;
	private ImageButton _backButton = null;
	private ImageButton _forwardButton = null;
	private ImageButton _cancelRefreshButton = null;
	private ImageButton _externalButton = null;
	private String _url = null;
	
	/**
	 * Construct a InAppBrowserFragment.
	 */
	public InAppBrowserFragment() {
		// Injects here, so the @Inject fields are set before any lifecycle callback runs.
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onDestroy() {
		// Unload the current page before the fragment goes away
		if (_webView != null) {
			_webView.loadUrl("about:blank");
		}
		super.onDestroy();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// After the first call, the same view is returned. It must be detached from its old parent
		// first, because a view can only have one parent.
		if (_containerView != null) {
			if (_containerView.getParent() instanceof ViewGroup) {
				((ViewGroup) _containerView.getParent()).removeView(_containerView);
			}
			// Reuse the existing view but rebuild the action buttons
			updateActionBar(inflater);
			return _containerView;
		} else {
			// Inflate the layout for this fragment
			_containerView = (ViewGroup) inflater.inflate(R.layout.inapp_browser, null);
			_webView = (WebView) _containerView.findViewById(R.id.inapp_browser_webview);
			_progressBar = (ProgressBar) _containerView.findViewById(R.id.inapp_browser_progressbar);

			// This must come after the WebView and progress bar lookups, because updateActionBar
			// reads the WebView's history and progress.
			updateActionBar(inflater);

			_webViewUtils.applyViewerConfig(_webView);
			
			_webView.getSettings().setLoadWithOverviewMode(true);
		    _webView.getSettings().setUseWideViewPort(true);
			_webView.getSettings().setSupportZoom(true);
			_webView.getSettings().setBuiltInZoomControls(true);
			// Hide the on-screen zoom controls
			_webView.getSettings().setDisplayZoomControls(false);
			
			// Set the in-app browser WebViewClient
			_webView.setWebViewClient(_webViewClientFactory.createInAppBrowserClient());
			_webView.setWebChromeClient(_webChromeClient);
						
			// The page comes from the hosting activity's "url" extra. It is loaded only when the
			// view is first built.
			_url = getActivity().getIntent().getExtras().getString("url");
			_webView.loadUrl(_url);
			return _containerView;
		}
	}
	
	/**
	 * Updates the action bar with a set of apropriate buttons.
	 * 
	 * @param inflater
	 *            to use
	 */
	private void updateActionBar(final LayoutInflater inflater) {
		// Clears the home and title display flags so that only the custom button row shows.
		final ActionBar actionBar = getActivity().getActionBar();
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_HOME);
		actionBar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setDisplayShowCustomEnabled(true);
		final View cView = inflater.inflate(R.layout.inapp_browser_actionbuttons, null);
		actionBar.setCustomView(cView);

		_backButton = (ImageButton) cView
				.findViewById(R.id.inapp_browser_action_back);
		_backButton.setOnClickListener(_goBackClickListener);
		_forwardButton = (ImageButton) cView
				.findViewById(R.id.inapp_browser_action_forward);
		_forwardButton.setOnClickListener(_goForwardClickListener);
		updateNavigationButtons();

		_cancelRefreshButton = (ImageButton) cView
				.findViewById(R.id.inapp_browser_action_cancelrefresh);
		_cancelRefreshButton.setOnClickListener(_cancelRefreshClickListener);
		// Syncs the stop/refresh icon with a page that may already be loading when the view is
		// reused. The bar is hidden first so that a newly inflated button always gets its icon.
		_progressBar.setVisibility(ProgressBar.GONE);
		updateProgress(_webView.getProgress());

		_externalButton = (ImageButton) cView
				.findViewById(R.id.inapp_browser_action_external);
		_externalButton.setOnClickListener(_openExternalClickListener);
	}

	/**
	 * Updates the back and forward buttons availability based on the WebView
	 * state.
	 */
	private void updateNavigationButtons() {
		_backButton.setEnabled(_webView.canGoBack());
		_forwardButton.setEnabled(_webView.canGoForward());
	}

	/**
	 * Updates the progress bar and icons based on the WebView's progress
	 * percentage.
	 * 
	 * @param progress
	 *            in percent
	 */
	private void updateProgress(final int progress) {
		// Progress callbacks can arrive after the fragment is detached. getResources() would then
		// throw, so nothing is updated.
		if (isAdded()) {
			// Switches to the stop icon only when the bar was hidden, so repeated progress values
			// under 100 don't reset the icon each time.
			if (progress < 100 && _progressBar.getVisibility() == ProgressBar.GONE) {
				_progressBar.setVisibility(ProgressBar.VISIBLE);
				_cancelRefreshButton.setImageResource(R.drawable.inapp_stop);
				_cancelRefreshButton
						.setContentDescription(getResources().getString(R.string.stop));
			}
	
			_progressBar.setProgress(progress);
	
			// 100 means the page is done: the bar is hidden and the button becomes refresh.
			if (progress == 100) {
				_progressBar.setVisibility(ProgressBar.GONE);
				_cancelRefreshButton.setImageResource(R.drawable.inapp_refresh);
				_cancelRefreshButton
						.setContentDescription(getResources().getString(R.string.refresh));
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// _webView stays null until the first onCreateView.
		if (_webView != null) {
			_webView.onPause();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (_webView != null) {
			_webView.onResume();
		}
	}

	/**
	 * The onClickListener for the cancel / reload button
	 */
	private final OnClickListener _cancelRefreshClickListener = new OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Uses the same 100 threshold as updateProgress, so the action always matches the icon
			// shown.
			if (_webView.getProgress() == 100) {
				// Already done with the page - reload it
				_webView.reload();
			} else {
				_webView.stopLoading();
			}
		}
	};
	
	/**
	 * The onClickListener for the back button
	 */
	private final OnClickListener _goBackClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			_webView.goBack();
			updateNavigationButtons();
		}
	};

	/**
	 * The onClickListener for the forward button
	 */
	private final OnClickListener _goForwardClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			_webView.goForward();
			updateNavigationButtons();
		}
	};

	/**
	 * The onClickListener for opening the URL in the external browser
	 */
	private final OnClickListener _openExternalClickListener = new OnClickListener() {

		@Override
		public void onClick(final View v) {
			_externalIntentHandler.handleUri(Uri.parse(_webView.getUrl()));
		}
	};

	/**
	 * Page progress also follows in-page navigation, so the history buttons are refreshed on every
	 * progress change.
	 */
	private final WebChromeClient _webChromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(final WebView view, final int progress) {
			updateProgress(progress);
			updateNavigationButtons();
		}
	};
	
}
