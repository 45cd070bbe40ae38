package com.ixvevo.android.discover.foliomodel;

/**
 * @brief SetPropertyOverlayAction implements setter logic to apply value to one of the overlay properties
 */
public final class SetPropertyOverlayAction extends OverlayAction
{
    /**
     * Name and value are kept as raw strings; no conversion happens here.
     */
    public String propertyName;
    public String propertyValue;
}
