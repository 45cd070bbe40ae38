/*
 * Maps each download priority level to a lowercase name used both when printing and when parsing.
 */
package com.ixvevo.android.discover.model.vo;

public enum DownloadPriority {

  LOW("low"),
  MEDIUM("medium"),
  HIGH("high");

  private final String _priority;

  DownloadPriority(String str) {
    this._priority = str;
  }

  /* Get the enum priority given a string. */
  public static DownloadPriority fromString(String text) {
    if (text != null) {
      for (DownloadPriority priority : DownloadPriority.values()) {
        if (text.equalsIgnoreCase(priority.toString())) {
          return priority;
        }
      }
    }

    return null;
  }

  @Override
  public String toString() {
    return this._priority;
  }
}
