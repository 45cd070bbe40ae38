/*
 * Handles gestures on a DpsAbstractWebView. A down event starts overlay tracking and is claimed
 * when the view is hidden or accepts user interaction. A confirmed single tap on a hidden view
 * loads its content and may record a URL click for analytics, and scrolls pass through unchanged.
 * _trackerService is injected from the application graph in the constructor.
 */
package com.ixvevo.android.discover.webview;

import android.view.MotionEvent;
import android.view.View;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.analytics.UrlDestination;
import com.ixvevo.android.discover.content.overlays.web.WebOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.WebviewOverlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.utils.UriUtils;

import javax.inject.Inject;

/**
 * Implement gesture detection on webviews
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    @Inject
    TrackerService _trackerService;

    private final DpsAbstractWebView _dpsWebView;

    DpsWebViewGestureListener(DpsAbstractWebView dpsWebView) {
        _dpsWebView = dpsWebView;

        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent me) {
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }

        // Returns false only when the view is visible and user interaction is disabled; a hidden
        // view always returns true.
        return ((_dpsWebView.getVisibility() != View.VISIBLE) || _dpsWebView.isUserInteractionEnabled());
    }


    @Override
    public boolean onSingleTapConfirmed(MotionEvent me) {
        boolean consumed;

        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // load content for a hidden webview
            if (_dpsWebView.loadContent()) {

                // A click is tracked only when loadContent reports success and the view is a web
                // overlay whose URI is http.
                if (_dpsWebView instanceof WebOverlayView) {
                    WebviewOverlay folioOverlay = ((WebOverlayView) _dpsWebView).getFolioOverlay();

                    if (UriUtils.isHttpUri(folioOverlay.uri)) {
                        _trackerService.trackURLClicks(folioOverlay.uri.toString(), UrlDestination.IN_WEB_VIEWER, folioOverlay.id, OverlayType.WEBVIEW);
                    }
                }
            }

            // The tap is consumed whenever the view was hidden, even if loading failed; a visible
            // view leaves it unconsumed.
            consumed = true;
        } else {
            consumed = false;
        }

        return consumed;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D delta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", (int) delta.x, (int) delta.y);
        // Returning the delta unchanged allows the full scroll on both axes; the log truncates the
        // components to int.
        return delta;
    }
}
