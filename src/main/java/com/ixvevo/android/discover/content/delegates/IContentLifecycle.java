/*
 * Contract for content that is told its position relative to the visible window, its focus and its
 * display readiness, and that exposes signals for readiness and visibility changes.
 */
package com.ixvevo.android.discover.content.delegates;

import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.Signal;

public interface IContentLifecycle {



    /**********************************************
     *
     * Enums
     *
     **********************************************/

    public enum LifecycleState {
        EXIT_FAR,
        OUTSIDE,
        FAR,
        NEAR,
        IN_VIEW
    }

    /**
     * In the base delegate, a move between any two of these values fires the ready-to-display
     * signal.
     */
    public enum ReadyState {
        NONE,
        PARTIAL,
        FULL
    }



    public void onOutside();
    public void onFar(int priority, WindowLocation location);
    public void onNear(int priority, WindowLocation location);
    public void onInView();
    public void onExitFar();
    public void onFocus();
    public void onUnfocus();
    public LifecycleState getLifecycleState();
    public boolean isFocused();
    public void setReadyState(ReadyState readyState);
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler);
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);
    public ReadyState getReadyState();
    public boolean addVisibilityBlocker(Object blocker);
    public boolean removeVisibilityBlocker(Object blocker);
    public Signal<Integer> getChangingVisibilitySignal();
}
