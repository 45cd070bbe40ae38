/*
 * Holds a download's byte counts: total, downloaded, validated and extracted. All start at zero
 * except the total, which comes from the constructor. Only the downloaded count has a setter here.
 * override writes values into another instance. equals and hashCode cover all four counts.
 */
package com.ixvevo.android.discover.library.operation;

public class DownloadProgress {

  private long _totalBytes = 0l;
  private long _bytesDownloaded = 0l;
  private long _bytesValidated = 0l;
  private long _bytesExtracted = 0l;

  public DownloadProgress(long totalBytes) {
    _totalBytes = totalBytes;
  }

  protected void setBytesDownloaded(long downloadProgress) {
    _bytesDownloaded = downloadProgress;
  }

  public long getTotalBytes() {
    return _totalBytes;
  }

  public long getBytesDownloaded() {
    return _bytesDownloaded;
  }

  public long getBytesValidated() {
    return _bytesValidated;
  }

  public long getBytesExtracted() {
    return _bytesExtracted;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each long is folded to an int by XOR of its high and low 32 bits, then mixed with the prime
    // 31.
    result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
    result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
    result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
    result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match, so a subclass instance never equals a plain DownloadProgress with the
    // same counts.
    if (getClass() != obj.getClass()) {
      return false;
    }
    DownloadProgress other = (DownloadProgress) obj;
    if (_bytesDownloaded != other._bytesDownloaded) {
      return false;
    }
    if (_bytesExtracted != other._bytesExtracted) {
      return false;
    }
    if (_bytesValidated != other._bytesValidated) {
      return false;
    }
    if (_totalBytes != other._totalBytes) {
      return false;
    }
    return true;
  }

  /**
   * Writes into other, not this: each non-null argument wins, else this object's value is copied.
   * For example, a.override(b, null, 500L, null, null) sets b's downloaded count to 500 and copies
   * a's total, validated and extracted counts into b.
   */
  protected void override(DownloadProgress other, Long totalBytes, Long bytesDownloaded,
      Long bytesExtracted, Long bytesValidated) {
    other._totalBytes = totalBytes == null ? _totalBytes : totalBytes;
    other._bytesDownloaded = bytesDownloaded == null ? _bytesDownloaded : bytesDownloaded;
    other._bytesValidated = bytesValidated == null ? _bytesValidated : bytesValidated;
    other._bytesExtracted = bytesExtracted == null ? _bytesExtracted : bytesExtracted;
  }
}
