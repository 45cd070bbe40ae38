package com.ixvevo.android.discover.folioview.gesture;

/**
 * Declares that the object offers an additional layer of logic to determining
 * the object's visibility to components who request it.
 *
 */
public interface VisibilityOverrider {
    /**
     * Returns whether the object should be treated as visible by components that ask, on top of
     * its own visibility.
     */
    public boolean actingVisible();
}
