/*
 * Frame-by-frame image sequence overlay with frame lists for each orientation, a playback rate,
 * autostart, looping and interaction switches.
 */
package com.ixvevo.android.discover.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    /**
     * Not created here; null until assigned.
     */
    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;
    public boolean circularViewEnabled;
    public boolean swipeEnabled;
    public boolean tapEnabled;
    public float framesPerSecond;
    public boolean autoStart;
    public int autoStartDelay;
    public int loopCount;
    public boolean autoPlayStopAtLast;
    public boolean reverseImageOrder;

    public ImageSequenceOverlay(String id)
    {
        super(id);

        // Defaults let users swipe and tap through frames with wraparound, playing at 16 frames
        // per second once started.
        circularViewEnabled = true;
        swipeEnabled = true;
        tapEnabled = true;
        framesPerSecond = 16.0f;
        autoStart = false;
        autoStartDelay = 0;
        loopCount = 0;
        autoPlayStopAtLast = false;
        reverseImageOrder = false;
    }
};
