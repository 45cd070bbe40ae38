/*
 * Button overlay holding disabled, normal and down images for each orientation plus a landscape
 * selected image, all null until assigned, with bindings inherited from BindableOverlay.
 */
package com.ixvevo.android.discover.foliomodel;

public class ButtonOverlay extends BindableOverlay
{
    public Asset portraitDisabledAsset;
    public Asset portraitNormalAsset;
    public Asset portraitDownAsset;
    public Asset landscapeDisabledAsset;
    public Asset landscapeNormalAsset;
    public Asset landscapeDownAsset;
    public Asset landscapeSelectedAsset;
    public int stateTransitionDuration;

    public ButtonOverlay(String id)
    {
        super (id);
        stateTransitionDuration = 500;
    }
};
