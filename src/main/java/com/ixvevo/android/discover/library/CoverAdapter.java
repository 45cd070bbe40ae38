/*
 * Turns a flat folio list into ListView rows of up to _numColumns covers each, so that a list
 * looks like a grid. The view model's changed signal swaps in a new list on the UI thread.
 * setNumColumns regroups the rows when the width changes, and getView fills a reusable CoverGroup
 * with its row's folios. Filtering only asks the view model to recompute its displayable folios,
 * and the result arrives through the same signal.
 */
package com.ixvevo.android.discover.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.ixvevo.android.discover.library.model.LibraryViewModel;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.library.preview.PreviewLoadPriority;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.Signal;

import java.util.List;

//
// Presents folios as covers in a grid
//
public class CoverAdapter extends BaseAdapter implements Filterable {

    FolioPreviewProvider		_previewProvider;
    private List<Folio>         _folioList = null;
    private LibraryViewModel   _libraryViewModel;
    private final Activity		_activity;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private CoverFilter         _coverFilter = null;

    /**
     * Folios per row; setNumColumns keeps it at 1 or more, so getCount never divides by zero.
     */
    private int _numColumns = 1;

    private int _verticalSpacing;
    private int _horizontalSpacing;

    private final Signal.Handler<Void>	_changeHandler;

    public CoverAdapter(Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider previewProvider, List<Folio> folioList) {
        super();

        _previewProvider = previewProvider;
        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = libraryViewModel;

        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                // setFolioList moves the swap onto the UI thread, because notifyDataSetChanged
                // must run there.
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    public void setNumColumns(int numColumns) {
        // Zero or negative counts are ignored, and an unchanged count skips the refresh.
        if (numColumns > 0 &&
                _numColumns != numColumns) {
            _numColumns = numColumns;
            notifyDataSetChanged();
        }
    }

    public void setSpacing(int horizontal, int vertical) {
        _verticalSpacing = vertical;
        _horizontalSpacing = horizontal;
    }

    @Override
    public int getCount() {
        // Rounds up so a partial last row counts: 7 folios in 3 columns gives ceil(7/3.0) = 3
        // rows.
        return (int) (_folioList == null ? 0 : Math.ceil((double) _folioList.size()/(double)_numColumns));
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public Object getItem(int position) {
        // With 3 columns, row 2 spans indexes 6 to 9, clipped to the list size. A short last row
        // therefore yields a shorter sublist.
        int start = _numColumns*position;
        int end = Math.min(start + _numColumns, _folioList.size());
        return _folioList == null ? null : _folioList.subList(start, end);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View container, ViewGroup parent) {
        CoverGroup coverGroup;

        // A recycled row is reused only if it was built for the current column count; otherwise a
        // new group is created with the current spacing.
        if (container instanceof CoverGroup &&
                ((CoverGroup)container).getNumColumns() == _numColumns) {
            coverGroup = (CoverGroup)container;
        }
        else {
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for (int index = 0; index < _numColumns; ++index) {
            int folioIndex = (_numColumns*position+index);
            CoverView coverView = coverGroup.getCoverView(index);
            // Slots past the end of the list in the last row are set to null, so a reused group
            // shows no stale cover.
            if (folioIndex < _folioList.size()) {
                coverView.setFolio(_folioList == null ? null : _folioList.get(folioIndex));
            }
            else {
                coverView.setFolio(null);
            }
        }

        return coverGroup;
    }

    private void setFolioList(List<Folio> folioList) {
        final List<Folio> newList = folioList;
        _activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null list is ignored, and a list equal to the current one skips the refresh.
                if(newList != null && !newList.equals(_folioList)) {
                    _folioList = newList;
                    notifyDataSetChanged();
                }
            }
        });
    }

    private class CoverFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Returns no FilterResults. The displayed list changes only when the view model
            // signals and the change handler calls setFolioList.
            _libraryViewModel.updateDisplayableFolios();

            return null;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) { }

    }

    @Override
    public Filter getFilter() {
        // A single filter is created lazily and reused on later calls.
        if (_coverFilter == null) {
            _coverFilter = new CoverFilter();
        }

        return _coverFilter;
    }
}
