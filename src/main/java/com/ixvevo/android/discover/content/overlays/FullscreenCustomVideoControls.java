/*
 * Extends CustomVideoControls so that the system bars are switched along with the controls when
 * the device reports immersive mode. The flag is read once in the constructor, so _deviceUtils
 * must already be injected when super(...) returns.
 */
package com.ixvevo.android.discover.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ixvevo.android.discover.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {
    @Inject
    DeviceUtils _deviceUtils;

    private final boolean _immersiveModeEnabled;

    public FullscreenCustomVideoControls(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // Read only once, so this instance does not see any later change to the device setting.
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled();
    }

    @SuppressLint("InlinedApi")
    @Override
    public void setVisibility(final int visibility) {
        super.setVisibility(visibility);
        // Showing the controls keeps a stable fullscreen layout but brings the bars back. Hiding
        // them adds the immersive, low-profile and hide flags so that both bars disappear.
        // _videoView comes from CustomVideoControls and is checked for null first.
        if (_immersiveModeEnabled && _videoView != null) {
            if (visibility == View.VISIBLE) {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else {
                _videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                    View.SYSTEM_UI_FLAG_IMMERSIVE |
                    View.SYSTEM_UI_FLAG_LOW_PROFILE |
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_FULLSCREEN);
            }
        }
    }
}
