/*
 * Action that opens a link, holding its URI and the confirm-first and open-in-app flags.
 */
package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

/*
 * OverlayAction for navigating to a link (Deeplinks)
 */
public final class OpenLinkAction extends OverlayAction
{
    public Uri uri;
    public boolean requestConfirmation;
    public boolean openInApp;
    
    public OpenLinkAction(Uri link, boolean confirm, boolean inApp)
    {
    	uri = null;
    	requestConfirmation = false;
    	openInApp = false;

    	// The URI is stored as given, so it may be null.
    	uri = link;
		requestConfirmation = confirm;
		openInApp = inApp;

    }
}
