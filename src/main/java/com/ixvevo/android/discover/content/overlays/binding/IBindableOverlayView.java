/*
 * Contract for an overlay view that reacts to match bindings, publishes its property changes and
 * events through signals, and registers or unregisters its children with an
 * OverlayBindingActionService.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.foliomodel.MatchOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.signal.Signal;

public interface IBindableOverlayView extends IOverlayView {
    void handleMatch(MatchOverlayBinding match, boolean visible);

    Signal<PropertyChange> getPropertyChangeSignal();

    Signal<Event> getEventSignal();

    void registerChildrenForBinding(OverlayBindingActionService service);

    void unregisterChildrenForBinding(OverlayBindingActionService service);

    /**
     * Payload for the property change signal, naming the source view and the changed property's
     * name and value.
     */
    final static class PropertyChange {
        public IBindableOverlayView view;
        public String name;
        public String value;
    }

    final static class Event {
        public IBindableOverlayView view;
        public OnEventOverlayBinding.Type type;
    }
}
