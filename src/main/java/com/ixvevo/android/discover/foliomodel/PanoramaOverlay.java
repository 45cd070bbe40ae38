/*
 * Panorama overlay settings: view limits, initial rotation, field-of-view range and asset arrays
 * for each orientation.
 */
package com.ixvevo.android.discover.foliomodel;

public class PanoramaOverlay extends Overlay
{
    public float upLimit;
    public float downLimit;
    public float leftLimit;
    public float rightLimit;
    public float rotX;
    public float rotY;
    public float initialFieldOfView;
    public float minFieldOfView;
    public float maxFieldOfView;
    public boolean useRectilinearFieldOfView;
    public Asset[] portraitAssets;
    public Asset[] landscapeAssets;

    public PanoramaOverlay(String id)
    {
        super(id);

        upLimit = 0;
        downLimit = 0;
        leftLimit = 0;
        rightLimit = 0;
        rotX = 0;
        rotY = 0;
        // Field of view starts at 55 within a 0 to 100 range; limits and rotations start at zero.
        initialFieldOfView = 55;
        minFieldOfView = 0;
        maxFieldOfView = 100;
        useRectilinearFieldOfView = false;
        // Each array is created with six null slots to be filled by index.
        portraitAssets = new Asset[6];
        landscapeAssets = new Asset[6];
    }
}
