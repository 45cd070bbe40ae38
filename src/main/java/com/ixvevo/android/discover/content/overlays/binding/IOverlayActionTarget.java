/*
 * Contract for a target that runs an OverlayAction for an event type and reports completion or
 * cancellation through an ExecutionDelegate.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OverlayAction;

public interface IOverlayActionTarget {
    public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);

    public interface ExecutionDelegate {
        public void done();

        public void cancel();
    }
}
