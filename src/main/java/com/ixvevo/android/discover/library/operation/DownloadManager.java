/*
 * Contract for watching folio downloads, trimming the queue to its top entry, and hearing of
 * archives.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.model.Folio;

public interface DownloadManager {

  public void monitor(BaseFolioDownload<?> download);

  public void clearDownloadQueueExceptTop();

  public void informOfArchive(Folio folio);
}
