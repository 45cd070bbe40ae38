/*
 * Shows the bundled banner page in a web view that does not scroll. The constructor injects
 * WebViewUtils from the application graph before using it to apply viewer settings. Once inflated,
 * the view exposes the library bridge to page script, loads the page, hides scrollbars, disables
 * long press and installs the custom chrome client.
 */
package com.ixvevo.android.discover.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.jsapi.LibraryApiMediator;
import com.ixvevo.android.discover.web.DpsWebChromeClient;
import com.ixvevo.android.discover.web.WebViewUtils;

import javax.inject.Inject;

/**
 * HTML based banner view, loaded from the bundled banner assets.
 */
public class EntitlementBannerView extends WebView {

    @Inject WebViewUtils _webViewUtils;

    public EntitlementBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        _webViewUtils.applyViewerConfig(this);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onFinishInflate() {
        // Set up javascript interface
        addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");

        // Load the HTML
        loadUrl("file:///android_asset/banner/index.html");
        setHorizontalScrollBarEnabled(false);
        setVerticalScrollBarEnabled(false);
        
        // Disable long press
        setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning true consumes the long press, so no default action follows.
				return true;
			}
        });
        setLongClickable(false);

        // Inject our custom Chrome client
        setWebChromeClient(new DpsWebChromeClient());
    }
    
    // Swallows move and scroll events so the banner never scrolls
    @Override
    public boolean onTouchEvent(MotionEvent event) {
    	if (event.getAction() != MotionEvent.ACTION_MOVE && event.getAction() != MotionEvent.ACTION_SCROLL) {
    		super.onTouchEvent(event);
    	}
    	// Always reports the event as handled. Move and scroll actions never reach the web view,
    	// so the page cannot be dragged, while taps still do.
    	return true;
    }
}
