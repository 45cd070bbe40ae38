package com.ixvevo.android.discover.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvevo.android.discover.InAppBrowserActivity;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Moves the current folio between articles and pages, keeps its back stack of reading positions,
 * and follows links: navto://articleId[#page or #anchor] within the folio (page numbers count from
 * 0), goto://library and goto://back, and other links in the in-app browser or outside the app.
 */
@Singleton
public class NavigationController
{
	public enum ArticleBoundary
	{
		FIRST,
		LAST
	}

	public enum SetFolioPositionOptions
	{
		NONE,
		/**
		 * Also moves the article to its start, as the table of contents does.
		 */
		RESET_ARTICLE_POSITION
	}

	@Inject FolioViewModel _folioViewModel;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject ViewControllerFactory _controllerFactory;
	@Inject ExternalIntentHandler _externalIntentHandler;

	private FolioBackStackManager _backStackManager = null;

	/**
	 * Relay the signals of the current folio's back stack, so listeners outlive a change of folio.
	 */
	private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
	private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

	private final Signal.Handler<Void> _newPositionSavedHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			_newPositionSavedSignal.dispatch(value);
		}
	};

	private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>()
	{
		@Override
		public void onDispatch(Void value)
		{
			_navigatedBackSignal.dispatch(value);
		}
	};

	@Inject
	public NavigationController(SignalFactory signalFactory)
	{
		_newPositionSavedSignal = signalFactory.createSignal();
		_navigatedBackSignal = signalFactory.createSignal();
	}

	/**
	 * Starts a new back stack for the folio.
	 */
	public void setCurrentFolio(Folio folio)
	{
		if (_backStackManager != null)
		{
			_backStackManager.getNewPositionSavedSignal().remove(_newPositionSavedHandler);
			_backStackManager.getNavigatedBackSignal().remove(_navigatedBackHandler);
		}

		_backStackManager = _controllerFactory.createBackStackManager(folio);
		_backStackManager.getNewPositionSavedSignal().add(_newPositionSavedHandler);
		_backStackManager.getNavigatedBackSignal().add(_navigatedBackHandler);
	}

	public Signal<Void> getNewPositionSavedSignal()
	{
		return _newPositionSavedSignal;
	}

	public Signal<Void> getNavigatedBackSignal()
	{
		return _navigatedBackSignal;
	}

	public boolean canGoToPreviousReadingPosition()
	{
		return _backStackManager != null && _backStackManager.canGoToPreviousReadingPosition();
	}

	public void goToLastSavedPosition()
	{
		if (_backStackManager != null)
		{
			_backStackManager.goBackToLastSavedLocation();
		}
	}

	/**
	 * Brings the library to the front; the folio stays open behind it.
	 */
	public void gotoLibrary()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			Intent intent = new Intent(currentActivity, LibraryActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			currentActivity.startActivity(intent);
		}
		else
		{
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Cannot go to the library because the currentActivity is null");
		}
	}

	public void setFolioPosition(Article article)
	{
		setFolioPosition(article, SetFolioPositionOptions.NONE);
	}

	/**
	 * Makes the article the focus of its folio.
	 */
	public void setFolioPosition(Article article, SetFolioPositionOptions options)
	{
		Folio folio = article.getFolio();
		if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION)
		{
			// A right-bound folio starts a horizontal article at its last page.
			setArticlePosition(article, folio.isRightBinding()
					&& _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL
					? ArticleBoundary.LAST : ArticleBoundary.FIRST);
		}

		int index = folio.getArticles().indexOf(article);
		int folioWidth = _folioViewUtils.getCurrentFolioDimensions(folio).width;
		folio.setScrollPosition(new ScrollPosition(folioWidth * index, index, index, index), this, false);
	}

	/**
	 * Moves the article to its first or last page. The last page is known once the article's
	 * manifest is loaded.
	 */
	public void setArticlePosition(Article article, ArticleBoundary boundary)
	{
		List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article);
		setArticlePage(article, boundary == ArticleBoundary.LAST && tiles != null ? tiles.size() - 1 : 0);
	}

	public void handleNavToUri(Uri uri)
	{
		Folio folio = _folioViewModel.getCurrentFolio();
		Article target = null;
		if (folio != null)
		{
			for (Article article : folio.getArticles())
			{
				if (article.getId().equalsIgnoreCase(uri.getHost()))
				{
					target = article;
					break;
				}
			}
		}

		if (target == null)
		{
			DpsLog.w(DpsLogCategory.HYPERLINKS, "No article in the current folio for %s", uri);
		}
		else
		{
			String fragment = uri.getFragment();
			if (fragment == null)
			{
				setFolioPosition(target, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
			}
			else if (fragment.matches("\\d+"))
			{
				List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(target);
				int page = Integer.parseInt(fragment);
				setArticlePage(target, tiles == null ? page : Math.min(page, tiles.size() - 1));
				setFolioPosition(target);
			}
			else
			{
				target.setNamedAnchor(fragment);
				setFolioPosition(target, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
			}
		}
	}

	public void handleGoToUri(Uri uri)
	{
		String destination = uri.getHost();
		if ("library".equalsIgnoreCase(destination))
		{
			gotoLibrary();
		}
		else if ("back".equalsIgnoreCase(destination))
		{
			goToLastSavedPosition();
		}
		else
		{
			DpsLog.w(DpsLogCategory.HYPERLINKS, "Unsupported goto link %s", uri);
		}
	}

	/**
	 * Opens the link in the in-app browser, or in whichever app outside takes it.
	 */
	public void handleUri(Uri uri, boolean openInApp)
	{
		if (openInApp)
		{
			Activity currentActivity = MainApplication.getCurrentActivity();
			if (currentActivity != null)
			{
				Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				currentActivity.startActivity(intent);
			}
			else
			{
				DpsLog.e(DpsLogCategory.HYPERLINKS, "Cannot open %s because the currentActivity is null", uri);
			}
		}
		else
		{
			_externalIntentHandler.handleUri(uri);
		}
	}

	/**
	 * Pages lie side by side along the article's layout axis, each the size of the folio.
	 */
	private void setArticlePage(Article article, int page)
	{
		Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
		int pageSize = _folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL
				? folioDimensions.width : folioDimensions.height;
		article.setScrollPosition(new ScrollPosition(pageSize * page, page, page, page), this, false);
	}
}
