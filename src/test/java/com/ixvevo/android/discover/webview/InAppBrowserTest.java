/*
 * Drives WebViewActivity, opened with a url extra, through a WebView shadow whose load progress
 * the test sets and whose stopLoading calls it counts. progress() sets the reported progress and
 * then notifies the activity's chrome client, so the action bar refreshes its buttons. button()
 * finds those buttons in the action bar's custom view. The tests check that one button switches
 * between stop and refresh with progress, and that back and forward follow the shadow's history.
 */
package com.ixvevo.android.discover.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.WebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/** The in-app browser as the dialog service opens it, with the buttons of its action bar. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InAppBrowserTest.LoadingWebView.class)
public class InAppBrowserTest {

    /** Reports the load progress a page has reached and counts stops, as the web engine would. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Set by progress() before the chrome client is notified, so a getProgress call made
         * during that notification sees the new value.
         */
        int progress;
        int stops;

        @Implementation
        protected int getProgress() {
            return progress;
        }

        @Implementation
        protected void stopLoading() {
            // Only counts; it stays at 1 after the refresh click, which shows the refresh did not
            // also stop the page.
            stops++;
        }
    }

    private static final String FIRST = "https://example.com/first";
    private static final String SECOND = "https://example.com/second";

    private Activity _activity;
    private WebView _webView;
    private LoadingWebView _engine;

    @Before
    public void setUp() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", FIRST);
        _activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        _webView = _activity.findViewById(R.id.inapp_browser_webview);
        // Shadow.extract returns the LoadingWebView that the Config annotation registers for
        // WebView, giving the test its progress and stops fields.
        _engine = Shadow.extract(_webView);
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void stopsALoadingPageAndRefreshesALoadedOne() {
        // The url extra was loaded when the activity was set up.
        assertEquals(FIRST, _engine.getLastLoadedUrl());
        ImageButton cancelRefresh = button(R.id.inapp_browser_action_cancelrefresh);

        // At 40 percent the page counts as loading, so the button offers stop and a click must
        // reach stopLoading.
        progress(40);
        assertEquals(_activity.getString(R.string.stop), cancelRefresh.getContentDescription());
        cancelRefresh.performClick();
        assertEquals(1, _engine.stops);

        // At 100 percent the button offers refresh, and a click must reload rather than stop.
        progress(100);
        assertEquals(_activity.getString(R.string.refresh), cancelRefresh.getContentDescription());
        cancelRefresh.performClick();
        assertEquals(1, _engine.getReloadInvocations());
        assertEquals(1, _engine.stops);
    }

    @Test
    public void linksOpenInTheBrowserWhichGoesBackAndForward() {
        ImageButton back = button(R.id.inapp_browser_action_back);
        ImageButton forward = button(R.id.inapp_browser_action_forward);
        // History entries are added explicitly with pushEntryToHistory, one for each url the test
        // treats as visited.
        _engine.pushEntryToHistory(FIRST);
        progress(100);
        assertFalse(back.isEnabled());

        // true means the app handles the link itself, and it loads the link into the same view
        // instead of handing it elsewhere.
        assertTrue(_engine.getWebViewClient().shouldOverrideUrlLoading(_webView, SECOND));
        assertEquals(SECOND, _engine.getLastLoadedUrl());
        _engine.pushEntryToHistory(SECOND);
        // A finished load prompts the activity to recompute the back and forward buttons from the
        // two-entry history.
        progress(100);
        assertTrue(back.isEnabled());
        assertFalse(forward.isEnabled());

        back.performClick();
        // Back moves to the first of two entries, so back must now be disabled and forward
        // enabled.
        assertEquals(FIRST, _webView.getUrl());
        assertTrue(forward.isEnabled());
        assertFalse(back.isEnabled());

        forward.performClick();
        assertEquals(SECOND, _webView.getUrl());
        assertTrue(back.isEnabled());
    }

    private void progress(int percent) {
        // The field is set before the callback, in that order, so the activity reads the new
        // value.
        _engine.progress = percent;
        _engine.getWebChromeClient().onProgressChanged(_webView, percent);
    }

    private ImageButton button(int id) {
        // The buttons live in the action bar's custom view, not in the content view, so they are
        // looked up there.
        View bar = _activity.getActionBar().getCustomView();
        return (ImageButton) bar.findViewById(id);
    }
}
