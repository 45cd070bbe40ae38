/*
 * Progress of a folio download, adding a download stage and a count of requested bytes to the byte
 * counters of DownloadProgress. A new progress starts at QUOTA_PENDING with zero requested bytes.
 * cloneForUpdate builds a fresh object in which each value comes from its argument or, when that
 * argument is null, from this object. equals and hashCode cover both added fields on top of the
 * superclass's.
 */
package com.ixvevo.android.discover.library.operation;

public class FolioDownloadProgress extends DownloadProgress {

    public static enum State {
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED
    }

    private State _state = State.QUOTA_PENDING;
    private long _totalRequestedBytes = 0;

    public FolioDownloadProgress(long bytesTotal) {
        super(bytesTotal);
    }

    public State getState() {
        return _state;
    }

    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the 64-bit count into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        // Comparing exact classes means a plain DownloadProgress never equals a
        // FolioDownloadProgress.
        if (getClass() != obj.getClass())
            return false;
        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state)
            return false;
        if (_totalRequestedBytes != other._totalRequestedBytes)
            return false;
        return true;
    }

    public FolioDownloadProgress cloneForUpdate(Long bytesTotal, Long bytesTotalRequested, Long bytesDownloaded, Long bytesExtracted, Long bytesValidated, State state) {
        // For example, cloneForUpdate(null, 500L, null, null, null, null) keeps every value except
        // the requested bytes, which become 500.
        FolioDownloadProgress progress = new FolioDownloadProgress((bytesTotal != null) ? bytesTotal : this.getTotalBytes());

        // The superclass copies the byte counters first, and then this class's two fields are
        // filled the same way.
        super.override(progress, bytesTotal, bytesDownloaded, bytesExtracted, bytesValidated);
        override(progress, bytesTotalRequested, state);

        return progress;
    }

    protected void override(FolioDownloadProgress progress, Long bytesTotalRequested, State state) {
        progress._totalRequestedBytes = ( bytesTotalRequested != null ) ? bytesTotalRequested : _totalRequestedBytes;
        progress._state = ( state == null ? _state : state );
    }
}
