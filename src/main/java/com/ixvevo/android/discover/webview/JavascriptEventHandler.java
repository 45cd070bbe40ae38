/*
 * Contract for receiving touch events reported by page script and for deciding whether content can
 * scroll.
 */
package com.ixvevo.android.discover.webview;

public interface JavascriptEventHandler {
    public void onJSEvent(String eventType, int windowWidth, int windowHeight, int currentX, int currentY, boolean consumed);
    public boolean canScroll(int windowWidth, int windowHeight, int currentX, int currentY);
}
