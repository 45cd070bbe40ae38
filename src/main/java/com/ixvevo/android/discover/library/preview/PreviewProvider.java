package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.image.RefCountedBitmap;

/**
 * Implementations may block, hence InterruptedException. The remote implementation returns null
 * when the download fails, so callers must allow null.
 */
interface PreviewProvider {

    /**
     * Gets the preview associated with the given descriptor.
     *
     * @param descriptor    The descriptor used to specify the preview.
     * @return              A bitmap representing the desired preview. It's up to the provider
     *                      to adjust rendering if necessary to meet the specifications provided
     *                      by the descriptor.
     */
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;

}
