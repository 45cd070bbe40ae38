/*
 * Fetches a folio's preview for one orientation from the distribution service and scales it to the
 * descriptor's width and height. The height comes from PreviewDescriptor: for a width of 300 with
 * no target dimensions it is (int)(300 × 1.777) = 533. The result is null when the service returns
 * null. Otherwise the caller receives one reference to the scaled bitmap and must release it.
 */
package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;

/**
 * Provider for previews using the distribution service to fetch previews
 * from a remote location and then scale them to the dimensions given by
 * the descriptor.
 */
class RemotePreviewProvider implements PreviewProvider {

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService,
                                 BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;
        int desiredWidth = descriptor.dimensions.width;
        int desiredHeight = descriptor.dimensions.height;

        final RefCountedBitmap downloadedResource;
        RefCountedBitmap bitmap = null;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);

        downloadedResource = _distributionService.getLibraryPreview(folio, orientation);

        // A null download skips scaling and logs the failure, so bitmap stays null and null is
        // returned.
        if (downloadedResource != null) {
            bitmap = _bitmapFactory.createScaledBitmap(
                    downloadedResource,
                    desiredWidth,
                    desiredHeight
            );

            // When the factory produced a new bitmap, only the scaled one reaches the caller, so
            // the downloaded one is released here. When it returned the same object, that
            // reference is handed over unchanged.
            if (bitmap != downloadedResource) {
                downloadedResource.release();
            } else {
                bitmap = downloadedResource;
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
        }

        return bitmap;
    }

}
