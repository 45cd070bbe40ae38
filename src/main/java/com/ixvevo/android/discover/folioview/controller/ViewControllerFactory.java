/*
 * Singleton factory for the folio view controllers. The article, article content and folio
 * creators build controllers from caller arguments only. The back stack manager and HUD controller
 * also receive collaborators held in fields that Dagger fills after the empty constructor returns,
 * so those fields are still null inside the constructor.
 */
package com.ixvevo.android.discover.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates instances of the view controllers.  The factory's dependencies are injected.
 */
@Singleton
public class ViewControllerFactory {

	/* injected stuff */
	@Inject
	FolioViewUtils 		_folioViewUtils;
	@Inject
	SignalFactory 		_signalFactory;
	@Inject
	SettingsService 	_settingsService;
	
	/* construction */
	@Inject
	public ViewControllerFactory() {
		/* nothing, the fields are injected */
	}

	/* --------------------------------------- */
	/* ---- controller creation functions ---- */
	/* --------------------------------------- */
	
	public ArticleViewController createArticleController(
			Article article,
			int index,
			Context context,
			int distanceFromFocusArticle,
			boolean visibleToUser,
			float scale,
			Dimension scaleHtmlArticlesToFillDimension) {
		// No injected field is used here; each argument is passed on in the same order.
		return new ArticleViewController(
				article,
				index,
				context,
				distanceFromFocusArticle,
				visibleToUser,
				scale,
				scaleHtmlArticlesToFillDimension);
	}
	
	public ArticleContentViewController createArticleContentController(
			Article article,
			Context context,
			int distanceFromFocusArticle,
			boolean visibleToUser, 
			float loadScaleFactor,
			Dimension scaleHtmlArticlesToFillDimension) {
		// Arguments pass straight through.
		return new ArticleContentViewController(
				article, 
				context, 
				distanceFromFocusArticle, 
				visibleToUser, 
				loadScaleFactor,
				scaleHtmlArticlesToFillDimension);
	}
	
	public FolioViewController createFolioController(Folio folio, Context context) {
		return new FolioViewController(folio, context);
	}
	
	public FolioBackStackManager createBackStackManager(Folio folio)
	{
		// Needs _signalFactory and _folioViewUtils already injected; on an instance built with new
		// and never injected, both would be passed as null.
		return new FolioBackStackManager(folio, _signalFactory, _folioViewUtils);
	}

	public HudViewController createHudViewController(Activity activity, Folio folio) 
	{
		// Only the activity and the settings service go to the constructor; the folio is applied
		// in a separate step.
		HudViewController hudViewController = new HudViewController(
				activity,
				_settingsService
		);
	
		// Runs before the return, so callers always get a controller already initialised with this
		// folio.
		hudViewController.initWithFolio(folio);
	
		return hudViewController;
	}
	
}
