package com.ixvevo.android.discover.folioview.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.collection.SignalingList;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * TocListAdapter is responsible for binding list items to the list view within the ToCListView.
 */
public class TocListAdapter extends BaseAdapter {
	/**
	 * The article list is bound against.
	 */
	private final SignalingList<Article> _articles;

	/**
	 * List of all articles excluding those marked as hide.
	 */
	private final List<Article> _filteredArticles = new ArrayList<Article>();

	/**
	 * Runnable that updates {@link #_filteredArticles}.
	 */
	private final Runnable _updateArticlesRunnable = new Runnable() {
		// The filtered list is rebuilt before notifying so the ListView re-reads the new contents,
		// not the stale ones.
		@Override
		public void run() {
			updateFilteredArticles();
			notifyDataSetChanged();
		}
	};

	/**
	 * Bound against the add/remove/reorder signals on {@link #_articles} in order to recreate the
	 * filtered list whenever it occurs.
	 */
	private final Signal.Handler<List<Article>> _articleListChangeHandler = new Signal.Handler<List<Article>>() {
		public void onDispatch(List<Article> model) {
			// The rebuild is posted to the UI thread, not run inline, so _filteredArticles only
			// changes on the thread that posts the updates.
			_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
		}
	};

	/**
	 * Only these properties change what a row shows or, for "hideFromToc", whether the article is
	 * listed at all. Other property changes are ignored.
	 */
	private static final String[] DATA_SET_CHANGE_PROPERTIES = new String[] { "title", "kicker", "tocThumbnail",
			"hideFromToc" };

	/**
	 * Bound against the property change signal for articles in {@link #_articles}. When a property
	 * change occurs that would necessitate the list being updated, it causes it to be updated.
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
		public void onDispatch(List<PropertyChange<Article>> model) {
			// If any of the changes was one that would trigger a data set change refresh the data.
			for (PropertyChange<Article> change : model) {
				String propertyName = change.getPropertyName();
				// Returns on the first matching change, so a batch of changes posts at most one
				// rebuild.
				for (String dataSetChanged : DATA_SET_CHANGE_PROPERTIES) {
					if (dataSetChanged.equals(propertyName)) {
						_threadUtils.postOnUiThread(_updateArticlesRunnable, 0, true);
						return;
					}
				}
			}
		}
	};

	/**
	 * Layout inflator used to create views for list items.
	 */
	private final LayoutInflater _layoutInflater;

	/**
	 * When true, the filtered list is reversed after filtering.
	 */
	private final boolean _isRightBinding;

	@Inject
	ThreadUtils _threadUtils;

	public TocListAdapter(Context context, SignalingList<Article> articles, boolean isRightBinding) {
		if (context == null) {
			throw new IllegalArgumentException("Expected a non-null context.");
		}
		if (articles == null) {
			throw new IllegalArgumentException("Expected a non-null list of articles.");
		}
		// Injection must come before the signal handlers are added below, because any dispatch
		// after that posts through _threadUtils.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_articles = articles;
		_layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		_isRightBinding = isRightBinding;

		// Listen for articles being added/removed from the folio.
		_articles.getAddSignal().add(_articleListChangeHandler);
		_articles.getRemoveSignal().add(_articleListChangeHandler);
		_articles.getReorderSignal().add(_articleListChangeHandler);

		// The initial fill also adds the change handler to every article present now.
		updateFilteredArticles();
	}

	/**
	 * Informs the adapter that it has been removed from use and is cleaning up after itself.
	 */
	public void onDestroy() {
		// Clean up listeners.
		_articles.getAddSignal().remove(_articleListChangeHandler);
		_articles.getRemoveSignal().remove(_articleListChangeHandler);
		_articles.getReorderSignal().remove(_articleListChangeHandler);
		// Only articles still in the list lose the change handler here.
		Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);
		for (Article article : articles) {
			article.getChangedSignal().remove(_articleChangeHandler);
		}
	}

	@Override
	public int getCount() {
		return _filteredArticles.size();
	}

	@Override
	public Object getItem(int position) {
		// Valid positions are 0 to size - 1. An empty list rejects every position.
		if (position < 0 || position > (_filteredArticles.size() - 1)) {
			throw new IllegalArgumentException("Requested item that doesn't exist!");
		}

		return _filteredArticles.get(position);
	}

	/**
	 * Although this is a list, the "ids" of the items are merely their position in the list.
	 */
	@Override
	public long getItemId(int position) {
		if (position < 0 || position > (_filteredArticles.size() - 1)) {
			throw new IllegalArgumentException("Requested id for item that doesn't exist!");
		}

		// Ids follow position, so the same id can name a different article after a rebuild or
		// reversal.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TocListItemView view;
		if (convertView != null) {
			// A recycled row is assumed to be a TocListItemView. setArticle moves its listener to
			// the new article.
			view = (TocListItemView) convertView;
		} else {
			view = (TocListItemView) _layoutInflater.inflate(2130903061, parent, false);
		}

		view.setArticle(_filteredArticles.get(position));

		return view;
	}

	/**
	 * Initializes {@link #_filteredArticles} based on {@link #_articles}, adding listeners to all
	 * articles in the process, so that we may inform the view when things change.
	 */
	private void updateFilteredArticles() {
		// Recreate filtered articles list.
		_filteredArticles.clear();
		// Hidden articles get the change handler too, so clearing "hideFromToc" later triggers a
		// rebuild that brings them back.
		Article[] articles = new Article[_articles.size()];
		_articles.toArray(articles);
		for (Article article : articles) {
			// Listen for changes.
			article.getChangedSignal().add(_articleChangeHandler);

			// Filter based on hide property.
			if (!article.hideFromToc()) {
				_filteredArticles.add(article);
			}
		}

		// If reverse-bound, reverse toc so articles are presented in proper order for user.
		if (_isRightBinding) {
			// Reversal runs after filtering, so positions count from the reversed order. For
			// example, visible articles A, B, C give positions C=0, B=1, A=2.
			Collections.reverse(_filteredArticles);
		}
	}
}
