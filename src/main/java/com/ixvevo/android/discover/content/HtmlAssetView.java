/*
 * A web view that shows an Asset's URI as HTML with scale-to-fit, an opaque background and user
 * interaction enabled, and that starts with itself registered as a visibility blocker on its own
 * lifecycle delegate. It can jump to a named anchor by running script on the UI thread. An
 * optional analytics tracker receives the top offset of every scroll and, at most once per
 * attachment that enables it, the content height and view height after an invalidate.
 */
package com.ixvevo.android.discover.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import com.ixvevo.android.discover.analytics.AnalyticsFolioController;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.concurrent.CalledFromWrongThreadException;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.webview.DpsAbstractWebView;

import org.json.JSONObject;

import javax.inject.Inject;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent
{
	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;
	
	private final Asset _asset;
	private final LoadPriority.ContentType _contentType;
	private AnalyticsFolioController _analyticsContentTracker;
	private boolean _shouldNotifyContentHeightChanges;

	public HtmlAssetView(Context context, Asset asset, LoadPriority.ContentType contentType, String namedAnchor, boolean dynamicReadingApiEnabled, SignalFactory signalFactory, ActivityLifecycleService activityLifecycleService)
	{
		super(context, "HTMLArticle", activityLifecycleService);
		
		if (asset == null)
			throw new IllegalArgumentException("Asset is null");
		
		// Rejects an asset without a size before any state is set.
		if (asset.size == null)
			throw new IllegalArgumentException("Asset size is null");
			
		_asset = asset;
		_contentType = contentType;
		_namedAnchor.set(namedAnchor);

		_uri = _asset.uri;
		
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		// Uses the injected factory, so injection must already have happened when this line runs.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, _contentType, signalFactory);
		_lifecycleDelegate.addVisibilityBlocker(this);
		
		setReadingApiEnabled(dynamicReadingApiEnabled);
	}

	// Viewport changes are ignored for html content
	@Override
	public void setViewportWhenScaled(Rect viewportRect, boolean forced)
	{
	}

	@SuppressLint("NewApi")
	public void navToNamedAnchor(String namedAnchor)
	{
		if (!_threadUtils.isMainThread())
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");

		// JSONObject.quote escapes the anchor into a JavaScript string literal; for example, intro
		// gives window.location.hash="intro";.
		String script = "window.location.hash=" + JSONObject.quote(namedAnchor) + ";";

		// evaluateJavascript is only available from API 19
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			loadUrl("javascript:" + script);
		else
			evaluateJavascript(script, null);
	}

	public void setAnalyticsContentTracker(AnalyticsFolioController contentTracker, boolean forPanZoomHorizontalScroll)
	{
		_analyticsContentTracker = contentTracker;
		// The flag enables the single height notification in invalidate; passing false means only
		// scroll offsets are reported.
		_shouldNotifyContentHeightChanges = forPanZoomHorizontalScroll;
	}

	@Override
	public void invalidate()
	{
		super.invalidate();

		if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges)
		{
			int contentHeight = getContentHeight();
			int localHeight = getHeight();
			// Waits until both heights are positive, which they may not be before content has
			// loaded and been laid out.
			if (contentHeight > 0 && localHeight > 0)
			{
				// Cleared before the call, so the tracker is not notified again for this
				// attachment.
				_shouldNotifyContentHeightChanges = false; // Only notify once per instance
				_analyticsContentTracker.htmlContentHeightUpdated(contentHeight, localHeight);
			}
		}
	}

	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		super.onScrollChanged(l, t, oldl, oldt);

		if (_analyticsContentTracker != null)
			_analyticsContentTracker.markPageViewedForHtmlContent(t);
	}

	public void detachAnalyticsContentTracker()
	{
		_analyticsContentTracker = null;
		_shouldNotifyContentHeightChanges = false;
	}
}
