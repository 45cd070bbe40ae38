package com.ixvevo.android.discover.foliomodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MultiStateOverlay extends BindableOverlay
{
    public enum SwipeBehavior
    {
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    }

    public SwipeBehavior swipeBehavior;
    public boolean hiddenUntilTriggered;
    public boolean circularViewEnabled;
    public int stateTransitionDuration;

    /*
     * A State represents one state of a MultiStateOverlay.
     * Each State has one list of Overlays for each layout type (portrait and landscape).
     * This allows overlays within the state to have custom bounds for each layout type.
     */
    public static class State
    {
        public final String id;
        public final MultiStateOverlay parent;
        public final List<Overlay> portraitChildren;
        public final List<Overlay> landscapeChildren;

        /**
         * Both child lists start empty and are final. Each state keeps a back-reference to the
         * overlay that owns it.
         */
        public State(String stateID, MultiStateOverlay parent)
        {
            this.id = stateID;
            this.parent = parent;
            this.portraitChildren = new ArrayList<Overlay>();
            this.landscapeChildren = new ArrayList<Overlay>();
        }

        @Override
        public String toString() { return this.id; }
    }

    /**
     * Insertion-ordered map, so iterating the states follows the order they were put in.
     */
    public final Map<String, State> states;
    /**
     * Not set by the constructor. It stays null until assigned, and nothing here checks that it
     * belongs to states.
     */
    public State defaultState;

    public MultiStateOverlay(String id)
    {
        super(id);

        swipeBehavior = SwipeBehavior.NONE;
        hiddenUntilTriggered = false;
        circularViewEnabled = false;
        stateTransitionDuration = 500; // Defaults to 500ms
        states = new LinkedHashMap<String, State>();
    }
};
