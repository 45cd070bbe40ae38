/*
 * Link overlay with a target URI, a description, up and down state images, and confirmation and
 * in-app flags that both default to false.
 */
package com.ixvevo.android.discover.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay
{
    public Uri uri;
    public String uriDescription;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;

    public HyperlinkOverlay(String id)
    {
        super(id);

        requestNavigationConfirmation = false;
        openInApplication = false;
    }
}
