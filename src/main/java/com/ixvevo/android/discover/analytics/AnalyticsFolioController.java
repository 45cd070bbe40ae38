package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class responsible for keeping track of current folio information
 * (current folio, current article, pages viewed) and using this information
 * to set the correct article information in the tracker service.
 *
 * This is a singleton instance. Though a single instance, this controller handles
 * a single folio and a single {@link HtmlAssetView} at any given point of time.
 */
@Singleton
public class AnalyticsFolioController {

	//Members
	@Inject
	TrackerService _trackerService;

	@Inject
	FolioViewUtils _folioViewUtils;

	/**
	 * -1 means no stack or screen is current, so the first article shown always counts as new.
	 */
	private int _currentStackIndex = -1;
	private int _currentScreenIndex = -1;

	private Article _currentArticle = null;
	private BitSet _pagesViewedForCurrentArticle = null;
	/**
	 * MAX_VALUE means the page count is unknown; nextClearBit can never reach it, so end of
	 * article is never reported.
	 */
	private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

	private HtmlAssetView _htmlView = null;
	/**
	 * 0 disables HTML page marking in markPageViewedForHtmlContent.
	 */
	private int _htmlViewHeight = 0;

	private String _folioId = null;

	/**
	 * Clears the current folio and article information
	 */
	private void clearCurrentPosition() {
		_folioId = null;
		_currentStackIndex = -1;
		_currentScreenIndex = -1;
		_currentArticle = null;
		_pagesViewedForCurrentArticle = null;
		_currentArticleNumberOfPages = Integer.MAX_VALUE;
		_htmlViewHeight = 0;

		// Detaching stops the old view from reporting scrolls after its state is cleared.
		if(_htmlView != null) {
			_htmlView.detachAnalyticsContentTracker();;
		}
		_htmlView = null;
	}

	/**
	 * Updates the information related to folio
	 * @param folio
	 *            current folio
	 */
	private void updateFolioInformation(Folio folio) {
		// State is reset and setFolio is sent only when the folio id changes; repeated calls for
		// the same folio keep the article state.
		if (_folioId == null || !_folioId.equals(folio.getId())) {
			clearCurrentPosition();
			_folioId = folio.getId();
			_trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
		}
	}

	/**
	 * Updates the folio and article in view for analytics
	 * purposes whenever a view is created to show an article
	 *
	 * @param articleToDisplay
	 * 				  The article which will be displayed to the user
	 * @param isHtmlArticle
	 * 				  true if the article being displayed is an HTML article.
	 * 				  This flag is set to determine if the correct paging information
	 * 				  can be fetched from the Fragment (HTML articles).
	 * @param articleView
	 *                content view of current article
	 *
	 */
	public void updateAnalyticsContentInformation(Article articleToDisplay, boolean isHtmlArticle, IContent articleView) {
		Folio folio = articleToDisplay.getFolio();
		updateFolioInformation(folio);
		int index = articleToDisplay.getIndex();

		// make sure we are processing the focusIndex
		if (index == folio.getScrollPosition().getFocusIndex()) {

			// After clearCurrentPosition the index is -1, so the first article after a folio
			// change is new.
			boolean isNewArticle = (_currentStackIndex != index);

			if (isNewArticle) {
				updateArticleInformation(index, isHtmlArticle, articleView, articleToDisplay, folio);
			}

			updatePageInformation(isNewArticle, isHtmlArticle, folio);
		}
	}

	/**
	 * Updates the information about the article
	 * which is currently being displayed
	 *
	 * @param index
	 * 			   focus index of current article
	 * @param articleView
	 * @param articleToDisplay
     */
	private void updateArticleInformation(int index, boolean isHtmlArticle, IContent articleView, Article articleToDisplay, Folio folio) {
		// Detached before _htmlView is replaced, so the previous view cannot mark pages in the new
		// article's bitset.
		if (_htmlView != null) {
			//if the current HTML view is not null we need to detach
			//the analytics content tracker to get rid of this references;
			_htmlView.detachAnalyticsContentTracker();
		}


		_trackerService.setArticleInformation(articleToDisplay.getTitle(), articleToDisplay.isAdvertisement(), index, _folioViewUtils.getCurrentArticleLayoutPolicy(articleToDisplay));
		_currentStackIndex = index;

		_currentArticle = articleToDisplay;

		if (isHtmlArticle) {
			processHtmlArticle(articleView);
		} else {
			_htmlView = null;
			_currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
		}

		_pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();

		if (_pagesViewedForCurrentArticle == null) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
		}
	}

	/**
	 * Processes the HTML article which is being displayed
	 * by fetching the view and content height information
	 * along with page count and setting the analytics tracker
	 * on the WebView.
	 *
	 * @param articleView {@link IContent} view to be processed
     */
	private void processHtmlArticle(IContent articleView) {
		if (articleView instanceof HtmlAssetView) {
			_htmlView = (HtmlAssetView) articleView;
			int contentHeight = _htmlView.getContentHeight();
			_htmlViewHeight = _htmlView.getHeight();

			if ((contentHeight > 0) && (_htmlViewHeight > 0)) {
				// Example: content 2300 in a 1000 high view gives ceil(2.3) = 3 pages.
				_currentArticleNumberOfPages = (int) Math.ceil((double) contentHeight / _htmlViewHeight);
			} else {
				_currentArticleNumberOfPages = Integer.MAX_VALUE;

				//We don't want to count if the contentHeight or the htmlViewHeight is not valid.
				//So in order to bail out properly we set this to 0;
				_htmlViewHeight = 0;
			}
			// The second argument is true while the content height is not yet known.
			_htmlView.setAnalyticsContentTracker(this, (contentHeight <= 0));
		} else {
			DpsLog.e(DpsLogCategory.ANALYTICS,"Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);

			_htmlView = null;
		}
	}

	/**
	 * Notifies this {@link AnalyticsFolioController} that
	 * the content height of the content which is being
	 * tracked has been updated
	 *
	 * @param heightOfContent
	 * 				  new height of the content
	 * @param screenHeight
	 * 				  the height of the screen
     */
	public void htmlContentHeightUpdated(int heightOfContent, int screenHeight) {
		// A screenHeight of 0 leaves _htmlViewHeight 0, so the marking below does nothing. This
		// needs _htmlView to be set.
		_htmlViewHeight = screenHeight;
		_currentArticleNumberOfPages = (int) Math.ceil((double) heightOfContent / _htmlViewHeight);
		markPageViewedForHtmlContent(_htmlView.getScrollY());
	}

	/**
	 * Notification that the {@link HtmlAssetView}
	 * has changed the scroll Y position within
	 * the content which results in a page scroll
	 * being performed by the user
	 *
	 * @param scrollY
	 * 				  offset in points of the current scroll
     */
	public void markPageViewedForHtmlContent(int scrollY) {
		if (_htmlViewHeight != 0) {
			float scrollAsAPercentageOfScreens = (float) scrollY / _htmlViewHeight;
			// Rounds to the nearest screen, e.g. scrollY 1600 over 1000 gives page 2.
			int currentPointOnScreen = Math.round(scrollAsAPercentageOfScreens);

			if(currentPointOnScreen <= _currentArticleNumberOfPages - 1) {
				markPageViewed(currentPointOnScreen);

				// The last page can never reach the top. With 2300 content and a 1000 view, the
				// maximum scroll is 1300, which rounds to page 1; ceil(1.3) = 2 = pages - 1, so
				// page 2 is also marked.
				if((scrollAsAPercentageOfScreens > currentPointOnScreen) && (Math.ceil(scrollAsAPercentageOfScreens) == (_currentArticleNumberOfPages - 1))) {
					markPageViewed(_currentArticleNumberOfPages - 1);
				}
			}
		}
	}

	/**
	 * Updates the current page within the current article
	 * which is being tracked by the {@link AnalyticsFolioController}
	 * with the proper information along with updating the
	 * folio completion data in analytics.
	 *
	 * @param isNewArticle
	 * 				  true if the current article has changed
	 * @param isHtmlArticle
	 * 				  true if the current article is an {@link HtmlAssetView}
     */
	private void updatePageInformation(boolean isNewArticle, boolean isHtmlArticle, Folio folio) {
		boolean isSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
		ScrollPosition scrollPosition = _currentArticle.getScrollPosition();
		// Smooth-scrolling articles always report screen 0.
		int curPosition = isSmoothscrolling ? 0 : scrollPosition.getFocusIndex();

		//Make sure the current page is worth updating
		if (isNewArticle || _currentScreenIndex != curPosition) {
			_trackerService.trackFolioContentView(curPosition);
			_currentScreenIndex = curPosition;
		}

		if (!isHtmlArticle) {
			//The focused page is viewed; when smooth-scrolling to the end, the last page is viewed as well.
			markPageViewed(scrollPosition.getFocusIndex());

			// Smooth scrolling can show the final page without focusing it, so reaching the last
			// index also counts that page.
			if (isSmoothscrolling && (scrollPosition.getLastIndex() == (_currentArticleNumberOfPages - 1))) {
				markPageViewed(_currentArticleNumberOfPages - 1);
			}
		} else {
			if(_htmlView != null) {
				markPageViewedForHtmlContent(_htmlView.getScrollY());
			}
		}
	}

	/**
	 * Marks the specified page as viewed for analytics
	 * data of this folio being tracked.
	 *
	 * @param pageIndex
	 * 				index of the page that has been displayed
     */
	private void markPageViewed(int pageIndex) {
		if (_pagesViewedForCurrentArticle == null) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
		} else if (!_pagesViewedForCurrentArticle.get(pageIndex)) {
			_pagesViewedForCurrentArticle.set(pageIndex);
			_currentArticle.pagesViewedWasModified();
			trackEndOfArticleIfNecessary();
		}
	}

	/**
	 * Determines if all pages of the current article have been viewed
	 * and triggers the track folio end of article.
     */
	private void trackEndOfArticleIfNecessary() {
		if (_pagesViewedForCurrentArticle == null) {
			DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
		} else if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
			_trackerService.trackFolioEndOfArticleReached();
		}
	}

	/**
	 * This method should be invoked only when
	 * a folio view is removed from the navigation
	 * stack to clear off all the references.
	 */
	public void notifyOfRemovingFolio() {
		// On rotation the state is kept, so the same article continues to be tracked after
		// recreation.
		if (!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
			//This means we are navigating out of the folio or sleeping, but we are not rotating.
			DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");
			clearCurrentPosition();
		}
	}
}
