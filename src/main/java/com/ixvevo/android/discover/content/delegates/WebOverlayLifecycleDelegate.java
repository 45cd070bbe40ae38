/*
 * Specialises the overlay lifecycle for web overlay views, loading and unloading the overlay's web
 * content as it moves through the window. With auto start on and no delay, the content loads as
 * soon as the overlay comes near or into view; otherwise entering view marks it fully ready, and
 * loading waits for onAutoStart. Load and unload requests are posted to the view, each cancelling
 * any pending one first, so the latest request wins. Moving from in view back to near also hides
 * the soft keyboard and clears focus inside the web view.
 */
package com.ixvevo.android.discover.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.ixvevo.android.discover.content.overlays.OverlayLifecycleDelegate;
import com.ixvevo.android.discover.content.overlays.web.WebOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    /**********************************************
     *
     * Members
     *
     **********************************************/

    private final Object _loadContentLock = new Object();
    private final WebOverlayView _webOverlayView;
    private final int _autoStartDelay;
    private final boolean _shouldAutoStart;




    /**********************************************
     *
     * Constructor
     *
     **********************************************/

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory){
        super(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);

        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }



    /**********************************************
     *
     * Implementation
     *
     **********************************************/

    @Override
    public void onAutoStart(){
        super.onAutoStart();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

        // Tracks the start and loads the content only when auto start is configured;
        // super.onAutoStart runs either way.
        if(_shouldAutoStart){
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart(){
        // Auto start needs the overlay in view and focused, with nothing hiding it except possibly
        // the overlay view itself: blockers {overlay view} pass, while {overlay view, other} fail.
        return  _state == LifecycleState.IN_VIEW &&
                _isFocused &&
                (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // With immediate auto start, readiness is left to the loading path; with a delay or no
        // auto start, the overlay is marked FULL at once, which fires ready-to-display unless it
        // was FULL already.
        if(_shouldAutoStart && _autoStartDelay==0)
            loadContent();
        else
            // if no immediate auto start we are ready
            setReadyState(ReadyState.FULL);
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        // The state is read before super.onNear overwrites it, so the check below can tell where
        // the overlay came from.
        LifecycleState lifecycleState = _state;
        super.onNear(priority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // remove inputs from WebView when returning from view
        if(lifecycleState.ordinal() > LifecycleState.NEAR.ordinal()) {
            InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);

            _webOverlayView.clearFocus();
        }

        if(_shouldAutoStart && _autoStartDelay==0)
            loadContent();
    }

    @Override
    public void onOutside(){
        // The previous state is captured before the superclass sets OUTSIDE; arriving from
        // EXIT_FAR, or from OUTSIDE again, skips the unload.
        LifecycleState lifecycleState = _state;
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        // unload if coming from within the window
        if(lifecycleState.ordinal() > LifecycleState.OUTSIDE.ordinal())
            unloadContent();

        // reset auto start
        resetAutoStart();
    }

    @Override
    public void onExitFar(){
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        // unload
        unloadContent();

        // reset auto start
        resetAutoStart();
    }

    @Override
    public void onUnfocus(){
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // force next reload if still within the window and auto starting immediately, otherwise unload
        if(_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay==0)
            _webOverlayView.forceNextReload();
        else
            unloadContent();
    }



    /**********************************************
     *
     * Private methods
     *
     **********************************************/

    // load content

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    /**
     * The lock keeps the cancel and the post together across threads, so a load followed quickly
     * by an unload leaves just the unload queued.
     */
    private void postExclusively(Runnable runnable) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();

            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }



    /**********************************************
     *
     * Runnables
     *
     **********************************************/

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };
}
