/*
 * Keeps the preview provider's memory and disk caches aligned with the rows of a cover grid, where
 * each grid item is a list of folios. Scroll callbacks and layout changes both feed
 * updateCachingWindows with the first visible row, the visible count and the total. The memory
 * window is recomputed whenever the first visible row changes, while the much larger disk window
 * is recomputed only after that row drifts half a window away. A layout change clears both markers
 * so the next update recomputes both.
 */
package com.ixvevo.android.discover.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Adjusts the preview caches to the rows around the visible position. Triggered by scrolling and layout changes.
 *
 * Keeps a window of rows for in-memory caching.
 *
 * Keeps another and bigger window of rows for on-disk caching, refreshed once the position has moved far enough.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {

    private final static int IN_MEMORY_CACHING_WINDOW = 8;
    private final static int ON_DISK_CACHING_WINDOW = 500;
    /**
     * 250 rows: the disk window is refreshed only once the first visible row has moved this far
     * since the last disk update.
     */
    private final static int ON_DISK_WINDOW_REFRESH_DISTANCE = ON_DISK_CACHING_WINDOW / 2;
    private final CoverGridView _view;
    private final FolioPreviewProvider _previewProvider;

    /**
     * -1 marks a window as not yet computed, which forces the next update.
     */
    private int _lastMemoryUpdatePosition = -1;
    private int _lastDiskUpdatePosition = -1;

    public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
        this._previewProvider = previewProvider;

        // Only portrait previews are prefetched with high priority
        this._previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);

        this._view = view;
        this._view.addOnLayoutChangeListener(this);
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
    }

    private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int itemTotalCount) {

        // With nothing visible or an empty adapter the markers stay as they are, so the next real
        // update still runs.
        if (visibleItemCount <= 0 || itemTotalCount <= 0) {
            return;
        }

        if (_lastMemoryUpdatePosition != firstVisibleItem) {
            // Example: first visible row 20, 5 rows visible and 100 rows in total give rows 12 to
            // 32 (20 + 5 - 1 + 8), clamped to the range 0 to 99.
            int firstCacheIndex = Math.max(0, firstVisibleItem - IN_MEMORY_CACHING_WINDOW);
            int lastCacheIndex = Math.max(0, Math.min(itemTotalCount - 1, firstVisibleItem + visibleItemCount - 1 + IN_MEMORY_CACHING_WINDOW));

            List prefetchFolios = new ArrayList(lastCacheIndex - firstCacheIndex + 1);
            for (int i = firstCacheIndex; i <= lastCacheIndex; ++i) {
                // Rows are expected to be lists of folios; null rows are skipped.
                List rowFolios = (List) _view.getItemAtPosition(i);

                if (rowFolios != null) {
                    prefetchFolios.addAll(rowFolios);
                }
            }
            _previewProvider.setFoliosToCacheInMemory(prefetchFolios);

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", firstCacheIndex, lastCacheIndex);

            _lastMemoryUpdatePosition = firstVisibleItem;
        }

        // Example: after a disk update at row 20, the next one happens once the first visible row
        // reaches 270, or earlier after invalidation.
        if (_lastDiskUpdatePosition == -1 || Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= ON_DISK_WINDOW_REFRESH_DISTANCE) {
            int firstDiskCacheIndex = Math.max(0, firstVisibleItem - ON_DISK_CACHING_WINDOW);
            int lastDiskCacheIndex = Math.max(0, Math.min(itemTotalCount - 1, firstVisibleItem + visibleItemCount - 1 + ON_DISK_CACHING_WINDOW));

            List folios = new ArrayList(lastDiskCacheIndex - firstDiskCacheIndex + 1);

            for (int i = firstDiskCacheIndex; i <= lastDiskCacheIndex; ++i) {
                List rowFolios = (List) _view.getItemAtPosition(i);

                if (rowFolios != null) {
                    folios.addAll(rowFolios);
                }
            }
            _previewProvider.setFoliosToCacheOnDisk(folios);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", firstDiskCacheIndex, lastDiskCacheIndex);
            _lastDiskUpdatePosition = firstVisibleItem;
        }
    }

    private void invalidateCurrentCachingWindow() {
        _lastDiskUpdatePosition = -1;
        _lastMemoryUpdatePosition = -1;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

        // The visible count is derived from positions because a layout change carries no scroll
        // data.
        int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;

        if (visibleItemCount > 0) {
            invalidateCurrentCachingWindow();
            // The adapter must be set by now, since its count is read directly.
            updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
        }
    }
}
