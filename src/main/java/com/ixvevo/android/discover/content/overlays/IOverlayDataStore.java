package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.foliomodel.Overlay;

/**
 * Provides storage and retrieval of overlay data.
 */
public interface IOverlayDataStore
{
    /**
     * Store data for the overlay.
     * 
     * @param overlay The overlay.
     * @param data The data. The type of this parameter and what kind of data
     * is stored is specific to the overlay type
     * being stored.
     */
    void storeDataForOverlay(Overlay overlay, Object data);

    /**
     * Retrieves data for the overlay.
     * 
     * @param overlay The overlay.
     * @return If available, the data instance; otherwise null.
     */
    Object retrieveDataForOverlay(Overlay overlay);
}
