/*
 * Singleton factory for the two lifecycle delegate kinds, whose constructors are package-private,
 * so code outside this package obtains them only through these methods. Each method passes its
 * arguments straight to the constructor, returns a new delegate per call, and keeps no state.
 */
package com.ixvevo.android.discover.content.delegates;

import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.content.overlays.web.WebOverlayView;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {

    /**********************************************
     *
     * Constructor
     *
     **********************************************/

    @Inject
    public ContentLifecycleDelegateFactory(){

    }



/**********************************************
     *
     * Public
     *
     **********************************************/

    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(HtmlAssetView htmlAssetView, LoadPriority.ContentType loadPriorityContentType, SignalFactory signalFactory){
        // The HTML view is also the delegate's content, so it is the view whose visibility the
        // blocker methods change.
        return new HtmlAssetLifecycleDelegate(htmlAssetView, loadPriorityContentType, signalFactory);
    }

    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView, boolean shouldAutoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityLifecycleService, SignalFactory signalFactory){
        // With shouldAutoStart true and autoStartDelay 0, the delegate loads the web content as
        // soon as the overlay comes near or into view; any other setting waits for onAutoStart.
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, executor, activityLifecycleService, signalFactory);
    }
}
