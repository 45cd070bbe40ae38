package com.ixvevo.android.discover.folioview.toc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.view.FolioDrawerLayout;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;

import javax.inject.Inject;

public class TocListView extends ListView {

	@Inject
	FolioViewModel _viewModel;

	/**
	 * Used to change the currently visible article.
	 */
	@Inject
	NavigationController _navController;

	/**
	 * Provides utility methods for the FolioView.
	 */
	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * The folio for which the ToC is being presented.
	 */
	private Folio _folio = null;

	/**
	 * Drawer layout that contains this list.
	 */
	private FolioDrawerLayout _drawerLayout = null;

	private final TocListAdapter _adapter;

	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Injection has to run first, because _viewModel is read on the next line.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_folio = _viewModel.getCurrentFolio();
		// The ToC is built from the current folio, so it cannot be created before one is set.
		if (_folio == null) {
			throw new IllegalStateException("Folio must be set before creating the ToC");
		}
		_adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
		setAdapter(_adapter);

		// Switch articles when user taps one, and close drawer.
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The article is read from the row rather than the position, because positions are
				// filtered and can be reversed.
				Article article = ((TocListItemView) view).getArticle();
				_navController.setFolioPosition(article,
						NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
				// A click before setDrawerLayout has been called still navigates, but there is no
				// drawer to close.
				if (_drawerLayout != null) {
					_drawerLayout.closeDrawers();
				}
			}
		});

		// Provide a content description from the string resources.
		setContentDescription(getResources().getString(2131296347));
		// Only allow for one item in the list to be checked.
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Set the initially selected article.
		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}

	/**
	 * Sets the drawer layout containing this list and listens to it so that the selected article
	 * is kept current.
	 */
	public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
			@Override
			public void onDrawerOpening(int drawerGravity) {
				// The selection is refreshed each time the drawer opens, since the focused article
				// may have changed while it was closed.
				updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
			}

			@Override
			public void onDrawerStateChanged(int state) {
				switch (state) {
				// The user is dragging the drawer.
				case 1:
					// State 1 is a drag. The selection is refreshed only when the left drawer is
					// not already visible, so an open drawer is left as it is.
					if (!_drawerLayout.isDrawerVisible(Gravity.LEFT)) {
						updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
					}
					break;
				default:
					break;
				}

			}
		});
	}

	/**
	 * Updates the current article. If the article is not within the bounds of the article list it
	 * is set to appear at the closest possible match.
	 * 
	 * @param focusIndex The index of the currently active article.
	 */
	private void updateSelectedArticle(int focusIndex) {

		// Get the selected article.
		Article[] articles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(articles);
		// Clamps the focus to the folio's article range. With 5 articles, a focusIndex of 7
		// becomes 4 and -1 becomes 0.
		int index = Math.max(0, Math.min(articles.length - 1, focusIndex));
		int numItems = _adapter.getCount();
		Article activeArticle = articles[index];
		// If the active article is an advertisement or has been hidden, we should crawl back in the
		// list until we find a valid article.
		while ((activeArticle.isAdvertisement() || activeArticle.hideFromToc()) && index > 0) {
			activeArticle = articles[--index];
		}
		String articleId = activeArticle.getId();
		// index now counts adapter rows, which are filtered and possibly reversed, not folio
		// positions.
		for (index = 0; index < numItems; index++) {
			if (((Article) _adapter.getItem(index)).getId() == articleId) {
				break;
			}
		}

		// If we have an invalid article, pick the first choice.
		if (index == numItems) {
			// If the article is not a row, the first row is checked.
			index = 0;
		}
		// Make it checked and visible.
		setItemChecked(index, true);
		setSelection(index);
	}

	/**
	 * Informs the view that it has been removed from use and is cleaning up after itself.
	 */
	public void onDestroy() {
		// Detaches the adapter's list and article handlers. Without this the folio's signals keep
		// referring to the adapter.
		_adapter.onDestroy();
	}
}
