package com.ixvevo.android.discover.library.preview;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Class encapsulating the priority of loading a preview image, which in turn encapsulates
 * the reason for loading a preview (whether it's visible or in the preload cache), and a tiebreaker
 * so that we can distinguish load requests with higher or lower priority.
 */
public class PreviewLoadPriority implements Comparable<PreviewLoadPriority> {

    /**
     * Declaration order matters, because compareTo ranks IN_VIEW before MEMORY_PRE_CACHE before
     * DISK_PRE_CACHE by ordinal.
     */
    public enum LoadReason {
        IN_VIEW,
        MEMORY_PRE_CACHE,
        DISK_PRE_CACHE
    }

    /**
     * Generator class used to make sure load priorities are generated in order. This should be
     * called for the builder to get the next priority.
     */
    public static class PreviewLoadPriorityGenerator {

        private final LoadReason _reason;

        /**
         * Creates a new ordered generator based on an initial reason for load.
         *
         * @param reason    The initial reason for load.
         */
        public PreviewLoadPriorityGenerator(LoadReason reason) {
            _reason = reason;
        }

        /**
         *
         * @return The next load priority to give out to the requester.
         */
        public synchronized PreviewLoadPriority getNext() {
            return new PreviewLoadPriority(_reason, getLowestPriorityTiebreaker());
        }
    }

    /**
     * Shared by all generators, so every tiebreaker handed out is larger than any earlier one. The
     * first is 1.
     */
    private static final AtomicLong _lowestPriorityTieBreaker = new AtomicLong(0L);
    private final LoadReason _reason;

    private final Long _tiebreaker;

    @Override
    public int compareTo(PreviewLoadPriority another) {
        // Null is rejected with IllegalArgumentException rather than the usual
        // NullPointerException.
        if (another == null) {
            throw new IllegalArgumentException("Cannot compare to null.");
        }

        // Reason decides first. The tiebreaker only orders requests with the same reason, and
        // earlier requests compare lower.
        int comparison = _reason.compareTo(another._reason);

        if (comparison == 0) {
            comparison = _tiebreaker.compareTo(another._tiebreaker);
        }

        return comparison;
    }

    @Override
    public String toString() {
        return _reason.toString() + ", " + _tiebreaker.toString();
    }

    PreviewLoadPriority(LoadReason reason, Long tiebreaker) {
        _reason = reason;
        _tiebreaker = tiebreaker;
    }

    private static Long getLowestPriorityTiebreaker() {
        return _lowestPriorityTieBreaker.incrementAndGet();
    }
}
