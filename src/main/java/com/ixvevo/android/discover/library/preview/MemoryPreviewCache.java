/*
 * Keeps preview bitmaps in memory, grouped by folio id, with several entries per folio told apart
 * by width, height, orientation and preview version. A lookup matches all four fields, and the
 * version is read from the folio's portrait or landscape preview version at call time, so once
 * that version changes the older entries are no longer found. cachePreview retains each bitmap it
 * stores, and trimCache releases every entry of the folios it drops. Every public method is
 * synchronized on the instance, so the map and its lists are only touched under that lock.
 */
package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class responsible for caching previews for folios in-memory.
 */
class MemoryPreviewCache implements PreviewCache {

    /**
     * Each list is created with room for two entries on the first cachePreview for a folio, and is
     * only removed as a whole, together with its bitmaps, by uncachePreviewsByFolioId.
     */
    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();

    @Override
    synchronized public RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;

        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;

        // PORTRAIT uses the portrait version, and any other orientation uses the landscape
        // version. cachePreview applies the same rule, so stored and requested versions compare
        // like for like.
        final int expectedVersion = descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        final List<CacheEntry> cacheEntries = _folioIdToCacheEntries.get(folio.getId());

        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                if (cacheEntry.width == width &&
                        cacheEntry.height == height &&
                        cacheEntry.orientation == orientation &&
                        cacheEntry.version == expectedVersion) {
                    // The first matching entry wins. The bitmap is returned without an extra
                    // retain, so the cache still owns its single reference.
                    return cacheEntry.bitmapRefCounter;
                }
            }
        }

        return null;
    }

    @Override
    synchronized public boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        final Folio folio = descriptor.folio;
        final Orientation orientation = descriptor.orientation;
        final int width = descriptor.dimensions.width;
        final int height = descriptor.dimensions.height;

        final int version = descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> cacheEntries;
        boolean shouldSkip = false;

        // Make sure not already in cache.
        {
            final String id = folio.getId();

            cacheEntries = _folioIdToCacheEntries.get(id);

            if (cacheEntries != null) {
                final Iterator<CacheEntry> iterator = cacheEntries.iterator();

                // The scan stops at the first entry with the same height, width, orientation and
                // version, so duplicate entries are never added.
                while (! shouldSkip && iterator.hasNext()) {
                    final CacheEntry cacheEntry = iterator.next();

                    if (height == cacheEntry.height &&
                            width == cacheEntry.width &&
                            orientation == cacheEntry.orientation &&
                            version == cacheEntry.version) {
                        shouldSkip = true;
                    }
                }
            } else {
                // The new list is put in the map before anything is added to it, so the entry
                // added below is already reachable under this id.
                cacheEntries = new ArrayList<CacheEntry>(2);
                _folioIdToCacheEntries.put(id, cacheEntries);
            }
        }

        if (!shouldSkip) {
            // This reference belongs to the cache and is released only when the folio's entries
            // are trimmed, so the caller keeps its own reference to release.
            bitmap.retain();
            cacheEntries.add(new CacheEntry(bitmap, orientation, width, height, version));
        }

        // Returns true both when an entry was added and when a matching one already existed.
        return true;
    }

    @Override
    synchronized public boolean isCached(PreviewDescriptor descriptor) {
        // getPreview is also synchronized, and Java monitors are reentrant, so this nested call
        // does not block on the lock already held.
        return getPreview(descriptor) != null;
    }

    @Override
    synchronized public void trimCache(Collection<Folio> foliosToKeep) {
        final Set<String> idsToKeep = new HashSet<String>(foliosToKeep.size());

        for (Folio folio : foliosToKeep) {
            idsToKeep.add(folio.getId());
        }

        // Ids are gathered first because removing from the map while iterating its keySet would
        // throw ConcurrentModificationException.
        final List<String> idsToRemove = new ArrayList<String>();

        for (String id : _folioIdToCacheEntries.keySet()) {
            if (!idsToKeep.contains(id)) {
                idsToRemove.add(id);
            }
        }

        for (String id : idsToRemove) {
            uncachePreviewsByFolioId(id);
        }
    }

    synchronized private void uncachePreviewsByFolioId(String id) {
        final List<CacheEntry> cacheEntries = _folioIdToCacheEntries.remove(id);

        if (cacheEntries != null) {
            for (CacheEntry cacheEntry : cacheEntries) {
                cacheEntry.bitmapRefCounter.release();
            }
        }
    }

    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;

        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }

}
