package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;

import java.util.Collection;

/**
 * Provides functionality for caching previews of folios.
 */
public interface PreviewCache extends PreviewProvider {

    /**
     * Caches the preview bitmap with the given name, orientation and version.
     * Also retains a reference to the bitmap and releases it when necessary (e.g. entry is removed
     * from cache).
     *
     * @param bitmap        The bitmap to cache.
     * @param descriptor    (@link PreviewDescriptor) describing the preview.
     * @return {@code true} if the preview was cached, {@code false} otherwise.
     */
    boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor);

    /**
     * Returns {@code true} if the preview is cached, {@code false} otherwise.
     *
     * @param descriptor    (@link PreviewDescriptor) describing the preview.
     * @return {@code true} if the preview is cached, {@code false} otherwise.
     */
    boolean isCached(PreviewDescriptor descriptor);

    /**
     * Trims the cache to only contain the folios in {@code foliosToKeep}.
     *
     * @param foliosToKeep    The folios that we should keep cached.
     */
    void trimCache(Collection<Folio> foliosToKeep) throws InterruptedException;

}
