/*
 * Routes touch events reported from page script either to the web view or to the application's
 * central gesture detector. A touchmove that the page consumed, or that canScroll approves, gives
 * the gesture to the web view. Otherwise, while no target is chosen yet, the stored down event and
 * a synthetic move are replayed to the detector, and the web view gets a cancel. On touchend,
 * touchcancel or touchleave, the stored down and up events are either replayed or sent as a
 * cancel. Every replay is posted to the main looper.
 */
package com.ixvevo.android.discover.webview;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {
    /**
     * Filled from the application graph in the constructor; receives both the replayed and the
     * synthetic events.
     */
    @Inject FolioViewGestureDetector _centralGestureDetector;
    /**
     * Supplies the stored down and up events and the latest coordinates, and holds the gesture
     * target that this handler reads and sets.
     */
    private final DpsAbstractWebView _webView;
    
    public JavascriptEventToViewerGesture(final DpsAbstractWebView webView) {
        // Injection runs before _webView is assigned; the member injector writes only
        // _centralGestureDetector.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }
    
    @Override
    public void onJSEvent(final String eventType, final int windowWidth, final int windowHeight, final int currentX, final int currentY, final boolean consumed) {
        // touchstart only logs and chooses no target, except on API 15, where the web view is
        // flagged through setDownReturned.
        if ("touchstart".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                _webView.setDownReturned(true);
            }
            
        }
        
        if ("touchmove".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // A move the page consumed, or one the content can scroll along, hands the gesture to
            // the web view.
            if (consumed || canScroll(windowWidth, windowHeight, currentX, currentY)) {
                // Don't allow the DPS MotionEvent to be sent to the central GestureDetector.
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            
            // Only an unconsumed move with no target chosen yet is offered to the central
            // detector; once the target is WEBVIEW or CENTRAL, later moves skip this block.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        // The stored down event is taken before the check, but the detector gets
                        // it only while it is still handling the pointer; otherwise the branch
                        // just logs that it is too late.
                        final MotionEvent event = _webView.retrieveLatestDownEventForConsumption();
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            
                            if (event != null) {
                                // Sets the location to the raw screen coordinates, so the detector
                                // sees screen positions rather than positions relative to the web
                                // view.
                                event.setLocation(event.getRawX(), event.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                                _centralGestureDetector.onTouchEvent(event);
                                event.recycle();
                            }
                            
                            // Synthetic move at the web view's latest position, with down and
                            // event times of 0, so the detector sees movement right after the
                            // replayed down.
                            final MotionEvent fake = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, _webView.getLatestX(), _webView.getLatestY(), 0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", fake.hashCode(), fake.getAction(), fake.getX(), fake.getY(), fake.getRawX(), fake.getRawY());
                            _centralGestureDetector.onTouchEvent(fake);
                            
                            // Send a cancel to the WebView.
                            final MotionEvent cancel = MotionEvent.obtain(fake);
                            // A cancel copy of the same move makes the web view drop the gesture
                            // now targeted at CENTRAL.
                            cancel.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancel);
                            // Both events come from MotionEvent.obtain, so both are recycled once
                            // delivered.
                            cancel.recycle();
                            fake.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(eventType) || "touchcancel".equals(eventType) || "touchleave".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    // An unconsumed gesture that the web view did not claim replays down and then
                    // up to the detector, posted once more so that messages already queued on the
                    // main looper run first.
                    if (!consumed && _webView.getGestureTarget()!= GestureTarget.WEBVIEW) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public void run() {
                                // The down event may be null, and then only the up event reaches
                                // the detector.
                                final MotionEvent orig = _webView.retrieveLatestDownEventForConsumption();
                                if (orig != null)
                                {
                                    _centralGestureDetector.onTouchEvent(orig);
                                    
                                    orig.recycle();
                                }
        
                                final MotionEvent event = _webView.retrieveLatestUpEventForConsumption();
                                if (event != null) {
                                    _centralGestureDetector.onTouchEvent(event);
                                    event.recycle();
                                }
                            }
                        });
                    } else {
                        // Gestures held by the web view, or consumed by the page, still pass the
                        // up event to the detector, but as ACTION_CANCEL.
                        final MotionEvent event = _webView.retrieveLatestUpEventForConsumption();
                        if (event != null) {
                            event.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]", event.hashCode(), event.getAction(), event.getX(), event.getY(), event.getRawX(), event.getRawY());
                            _centralGestureDetector.onTouchEvent(event);
                            event.recycle();
                        }
                    }
                }
            });
            
        }
    }
    
    @Override
    public boolean canScroll(final int windowWidth, final int windowHeight, final int currentX, final int currentY) {
        // Determine if this was a larger horizontal scroll or vertical scroll.
        // 1 == equal so give the vertical scroll priority.
        final int slope = currentX != 0 ? Math.abs(currentY/currentX) : Integer.MAX_VALUE;
        // Integer division sets the slope: x=3, y=10 gives 3, which is vertical and needs
        // isOffsetY; x=10, y=3 gives 0, which is horizontal and needs isOffsetX; x=0 gives
        // Integer.MAX_VALUE and counts as vertical. Each branch also needs a positive delta and a
        // positive window size on its own axis.
        return ((slope >= 1 && _webView.isOffsetY() && currentY > 0 && windowHeight > 0) || (slope < 1 && _webView.isOffsetX() && currentX > 0 && windowWidth > 0));
    }
}
