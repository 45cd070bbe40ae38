/*
 * Creates and returns a new, empty AnimatorSet each time createAnimatorSet is called.
 */
package com.ixvevo.android.discover.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
