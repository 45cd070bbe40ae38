/*
 * Enumerates three distribution states, each tied to a lowercase name that toString returns;
 * fromString maps a name back to its state without regard to case.
 */
package com.ixvevo.android.discover.model;

public enum DistributionState {
    DISABLED("disabled"),
    TEST("test"),
    PRODUCTION("production");

    private String _name;

    DistributionState(String name) {
        this._name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Example: "Test" yields TEST; null or an unknown name throws IllegalArgumentException.
     */
    public static DistributionState fromString(String name) {
        if(name != null) {
            DistributionState[] states = DistributionState.values();
            for (DistributionState state : states) {
                if (name.equalsIgnoreCase(state.toString())) {
                    return state;
                }
            }
        }

        throw new IllegalArgumentException("Unknown state");
    }
}
