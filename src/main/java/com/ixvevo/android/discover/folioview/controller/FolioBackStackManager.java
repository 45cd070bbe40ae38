/*
 * Records a bounded history of reading positions within a folio and its horizontally laid-out
 * articles, and returns to the previous one on request. Three inputs feed
 * saveCurrentReadingPosition: folio scroll changes, page changes in horizontal articles, and
 * manifest loads. That method compares the current position with the top of the stack and pushes a
 * new entry only when the focused article changes or the article page moves past the saved page.
 * goBackToLastSavedLocation pops the top entry and scrolls back to the entry beneath it. Two
 * signals report when going back becomes possible and when it has happened.
 */
package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/*
 * This class adds the capability of going back reading positions
 */
public class FolioBackStackManager {
	/**
	 * Supplies the orientation-dependent layout policy (in the constructor and parsedArticle) and
	 * the folio width used to build saved positions.
	 */
	FolioViewUtils _folioViewUtils;

	private Folio _folio = null;

	/**
	 * The top entry is the position the reader is at now, and entries below it are earlier
	 * positions. saveReadingPosition caps the stack at 26 entries.
	 */
	private Stack<ReadingPosition> _readingPositions = new Stack<FolioBackStackManager.ReadingPosition>();

	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

	/**
	 * Shared marker meaning "no article position". goBackToLastSavedLocation compares it by
	 * identity, so a separate ScrollPosition with the same values counts as a real position.
	 */
	private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

	/**
	 * Rejects a null folio before subscribing to anything. Articles whose manifest is already
	 * loaded are wired up here, and the rest are wired later through _changeHandler. If the
	 * focused article is already loaded, its position seeds the stack.
	 */
	FolioBackStackManager(Folio folio,SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
		if(folio == null) {
			throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
		}

		this._folioViewUtils = folioViewUtils;
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
		_folio = folio;

		_folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);
		for(Article article : _folio.getArticles()) {
			article.getChangedSignal().add(_changeHandler);
			if(article.isArticleManifestLoaded()) {
				// Only horizontal articles report page changes to this manager; articles with
				// other layouts trigger saves only through folio scrolling.
				if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
					article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

				if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
					saveCurrentReadingPosition();
				}
			}
		}
	}

	/**
	 * Repeats the constructor's per-article steps once an article's manifest has loaded and its
	 * layout policy is known.
	 */
	private void parsedArticle(Article article) {
		if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
			article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

		if(_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
			saveCurrentReadingPosition();
		}
	}

	private void saveReadingPosition(ReadingPosition readingPosition) {
		_readingPositions.push(readingPosition);

		// Index 0 is the bottom of the Stack, so this drops the oldest entry and keeps at most 26.
		if(_readingPositions.size() > 26) {
			_readingPositions.remove(0);
		}

		// Listeners are told only once there is an earlier position to go back to, that is, from
		// the second entry on.
		if(this.canGoToPreviousReadingPosition())
			_newPositionSavedSignal.dispatch(null);
	}

	/**
	 * Builds a candidate entry from the stack top and the current positions, and pushes it only
	 * when a move is worth recording.
	 */
	private void saveCurrentReadingPosition() {
		boolean saveReadingPosition = false;
		boolean folioPositionChanged;
		ReadingPosition currentReadingPosition;
		ScrollPosition oldFolioPosition;

		// With an empty stack, the current folio position also serves as the "old" one. The focus
		// indices then match, and folioPositionChanged = true forces the first entry to be saved
		// unless the right-binding rule below clears it.
		boolean addInitialReadingPosition = _readingPositions.isEmpty();
		if(addInitialReadingPosition) {
			currentReadingPosition = new ReadingPosition();
			currentReadingPosition.folioPosition = _folio.getScrollPosition();
			oldFolioPosition = currentReadingPosition.folioPosition;
			folioPositionChanged = true;
		}
		else {
			currentReadingPosition = _readingPositions.peek();
			oldFolioPosition = currentReadingPosition.folioPosition;
			folioPositionChanged = false;
		}

		int indexOfLastArticleSavedPosition = oldFolioPosition.getFocusIndex();
		int indexOfCurrentArticle = _folio.getScrollPosition().getFocusIndex();

		ReadingPosition readingPosition = new ReadingPosition();
		readingPosition.folioPosition = oldFolioPosition;

		Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
		ScrollPosition newFolioPosition = null;

		// For right-binding folios the BEGINNING position is never recorded. This holds even for
		// the very first entry.
		if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition())) {
			// We don't want to record this position!
			folioPositionChanged = false;
		}
		else if(indexOfCurrentArticle != indexOfLastArticleSavedPosition) {
			// Example: with width 1024 and focus moved from article 1 to article 3, this gives
			// ScrollPosition(3072, 3, 3, 3).
			newFolioPosition = new ScrollPosition(
					(folioDimension.width * indexOfCurrentArticle),
					indexOfCurrentArticle,
					indexOfCurrentArticle,
					indexOfCurrentArticle);

			readingPosition.folioPosition = newFolioPosition;
			folioPositionChanged = true;
		}

		// Requires the folio focus index to be a valid article index.
		Article currentArticle = _folio.getArticles().get(indexOfCurrentArticle);
		LayoutType articleLayout = currentArticle.getPortraitLayoutPolicy();

		// With no portrait layout policy, nothing is saved even when the folio focus moved.
		if(articleLayout != null) {
			int previousArticleIndex;
			if(articleLayout == LayoutType.HORIZONTAL) {
				// For an entry whose article position was never set, this reads -1 from
				// DEFAULT_ARTICLE_POSITION. Any page at index 0 or later then takes the forward
				// branch and is saved.
				previousArticleIndex = currentReadingPosition.articlePosition.getFirstIndex();
				ScrollPosition articlePosition = currentArticle.getScrollPosition();
				int currentArticleIndex = articlePosition.getFirstIndex();
				// Example with folio width 1024: saved first index 2, article now at first 4 and
				// last 5. Both values exceed 2, so (4096, 4, 4, 4) is saved. At first 1 and last
				// 2, neither branch holds and the exact position is kept.
				int currentArticlePageNumber = articlePosition.getLastIndex();

				if(_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
					// We don't want to record this position!
				}
				else if(currentArticleIndex < previousArticleIndex && currentArticlePageNumber < previousArticleIndex) {
					// Scrolled back before the saved page
					readingPosition.articlePosition = new ScrollPosition(
							(folioDimension.width * currentArticlePageNumber),
							currentArticlePageNumber,
							currentArticlePageNumber,
							currentArticlePageNumber);
					saveReadingPosition = true;
				} else if(currentArticleIndex > previousArticleIndex && currentArticlePageNumber > previousArticleIndex) {
					// Scrolled forward past the saved page
					readingPosition.articlePosition = new ScrollPosition(
							(folioDimension.width * currentArticleIndex),
							currentArticleIndex,
							currentArticleIndex,
							currentArticleIndex);
					saveReadingPosition = true;
				}
				else {
					// The article is still within reach of the saved page, so its exact position
					// is kept. It is pushed only if the folio focus also changed.
					readingPosition.articlePosition = articlePosition;
					saveReadingPosition = folioPositionChanged;
				}
			}
			else {
				saveReadingPosition = folioPositionChanged;
			}
		}

		if(saveReadingPosition) {
			saveReadingPosition(readingPosition);
		}
	}

	/**
	 * The entry beneath the popped one is only peeked, so it stays on the stack as the new current
	 * position. The article scrolls before the folio. Passing this as sender makes both scroll
	 * handlers skip these changes, so going back does not push a new entry.
	 */
	public void goBackToLastSavedLocation() {
		if(canGoToPreviousReadingPosition()) {
			// Remove our current position
			_readingPositions.pop();

			ReadingPosition readingPosition = _readingPositions.peek();

			// Entries whose article position was never set restore only the folio position.
			if(readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
				Article readingPositionArticle = _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex());

				readingPositionArticle.setScrollPosition(readingPosition.articlePosition, this, true);
			}

			_folio.setScrollPosition(readingPosition.folioPosition, this, true);
			_navigatedBackSignal.dispatch(null);
		}
	}

	public boolean canGoToPreviousReadingPosition() {
		// The top entry is the current position, so a previous one exists only from two entries
		// on.
		return _readingPositions.size() >= 2;
	}

	public Signal<Void> getNewPositionSavedSignal() {
		return _newPositionSavedSignal;
	}

	public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
		return _navigatedBackSignal;
	}

	/**
	 * folioPosition defaults to BEGINNING, and articlePosition defaults to the shared marker
	 * instance.
	 */
	private class ReadingPosition {
		public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
		public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
	}

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler =
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Ignores the scrolls this manager causes itself in goBackToLastSavedLocation.
			if(message.getSender() != FolioBackStackManager.this)
				saveCurrentReadingPosition();
		}
	};

	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler =
			new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			// Uses the same sender filter as the folio handler and is registered only on
			// horizontal articles.
			if(message.getSender() != FolioBackStackManager.this)
				saveCurrentReadingPosition();
		}
	};

	private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
			new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
			// Acts on the first isArticleManifestLoaded change in a batch, then stops scanning.
			for(PropertyChange<Article> change : changes) {
				if(!change.getPropertyName().equals
						("isArticleManifestLoaded"))
					continue;

				parsedArticle(change.getChangedObject());
				break;
			}
		}
	};
}
