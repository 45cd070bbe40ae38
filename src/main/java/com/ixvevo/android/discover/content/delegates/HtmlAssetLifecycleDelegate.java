/*
 * Extends the base lifecycle tracking so an HTML asset view loads its content when it comes near
 * or into view and unloads it when it goes outside or exits far. Loads and unloads are posted to
 * the view's message queue instead of running directly, and each post first cancels any pending
 * load or unload, so only the last request made before the queue runs takes effect. Losing focus
 * while still inside the window only marks the view to reload next time; losing it outside the
 * window unloads.
 */
package com.ixvevo.android.discover.content.delegates;

import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.SignalFactory;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate {

    /**********************************************
     *
     * Members
     *
     **********************************************/

    private final Object _loadContentLock = new Object();
    private final HtmlAssetView _htmlAssetView;





    /**********************************************
     *
     * Constructor
     *
     **********************************************/

    HtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType contentType, SignalFactory signalFactory){
        super(htmlAssetView, contentType, signalFactory);

        _htmlAssetView = htmlAssetView;
    }



    /**********************************************
     *
     * Lifecycle
     *
     **********************************************/

    @Override
    public void onInView(){
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        // prepare webView
        loadContent();
    }

    @Override
    public void onNear(int priority, WindowLocation location){
        super.onNear(priority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        loadContent();
    }

    @Override
    public void onOutside(){
        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        unloadContent();
    }

    @Override
    public void onExitFar(){
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        // release web view
        unloadContent();
    }

    @Override
    public void onUnfocus(){
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // force next reload while still within the window, otherwise unload
        if(_state.ordinal() > LifecycleState.OUTSIDE.ordinal())
            _htmlAssetView.forceNextReload();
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
     * The lock keeps the cancel and the post together across threads, so a load followed at once
     * by an unload leaves just the unload queued.
     */
    private void postExclusively(Runnable runnable) {
        synchronized(_loadContentLock) {
            removeSupercededCallbacks();
            _htmlAssetView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _htmlAssetView.removeCallbacks(_unloadRunnable);
        _htmlAssetView.removeCallbacks(_loadRunnable);
    }



    /**********************************************
     *
     * Runnables
     *
     **********************************************/

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _htmlAssetView.unloadContent();
        }
    };
}
