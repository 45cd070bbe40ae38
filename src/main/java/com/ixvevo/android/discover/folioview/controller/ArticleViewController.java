/*
 * Manages the view for one article. Until the article's manifest is loaded it shows an info view,
 * and once the manifest is loaded it swaps in a content view controller made by the factory.
 * Loading is detected both during construction and through a handler on the article's changed
 * signal, which posts the swap to the UI thread. Most other calls forward to the content
 * controller when one exists and fall back to the info view or a default otherwise.
 * removeContentAndDisableController and enableController detach and reattach the signal handler.
 */
package com.ixvevo.android.discover.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.folioview.view.ArticleInfoView;
import com.ixvevo.android.discover.folioview.view.ArticleView;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public class ArticleViewController {

    private Article _article = null;
    private int _index = -1;
    private Context _context = null;
    private ArticleContentViewController _contentController = null;
    private final ArticleView _articleView;
    private ArticleInfoView _articleInfoView;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;
    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1;

    @Inject ViewControllerFactory _controllerFactory;
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ThreadUtils _threadUtils;
    @Inject MemoryManager _memoryManager;
    @Inject NavigationController _navController;

    ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser,
    		float scale, Dimension scaleHtmlArticlesToFillDimension) {
        if(article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Injection must come before _viewFactory is used below and before initContentViews uses
        // the injected factories and utilities.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _scale = scale;

        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_context);
        initContentViews();
    }

    private void initContentViews() {
        // Sampled before the handler is registered, so the re-check after registration catches a
        // load that lands in between.
        final boolean articleLoaded = _article.isArticleManifestLoaded();
        if(articleLoaded) {
            displayArticleContent();
        }

        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        addSignalHandlers();

        //The manifest may have loaded before the signal handlers were registered, so display the content now.
        //Otherwise show the article info view until the manifest is loaded
        if(!articleLoaded && _article.isArticleManifestLoaded()) {
            displayArticleContent();
        }
        // Synchronized with displayArticleContent, so the info view is added only while no content
        // controller exists and the manifest is still unloaded. A load on another thread either
        // finishes first or removes this view afterwards.
        synchronized (this) {
            if(!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _articleInfoView = (ArticleInfoView) inflater.inflate(R.layout.article_info_layout, null);
                _articleInfoView.setArticle(_article);

                _articleView.addView(_articleInfoView);
            }
        }
    }

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
    new Signal.Handler<List<PropertyChange<Article>>>() {
		@Override
		public void onDispatch(List<PropertyChange<Article>> changes) {
        for (PropertyChange<Article> change : changes) {
            // Only the manifest-loaded property matters here, and every other property change is
            // skipped.
            if (!change.getPropertyName().equals("isArticleManifestLoaded"))
                continue;

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());
            if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
                resetRightBindingPositionToBeginning();
            }
            // Since these changes are handled on a non UI thread, we post the call.
            _threadUtils.runOnUiThread(_updateArticleContentRunnable);
            // Returning after the first match posts a single update even if the list repeats the
            // property.
            return; // Can return after processing one updated article
        }
		}
	};

    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    private void resetRightBindingPositionToBeginning() {
        // A right-binding folio laid out horizontally starts at its LAST boundary, and every other
        // case gets FIRST. For example, a right-binding article with vertical layout is set to
        // FIRST.
        final NavigationController.ArticleBoundary position = _article.getFolio().isRightBinding()
                && LayoutType.HORIZONTAL == _folioViewUtils.getCurrentArticleLayoutPolicy(_article)
                ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST;
        _navController.setArticlePosition(_article, position);
    }

    /**
     * Posted to the UI thread by the change handler because it adds and removes views.
     */
    final private Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            // Tells the memory manager its lifecycle windows are stale once the content may have
            // changed.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };

    void displayArticleContent() {
        // An existing controller is refreshed in place. Otherwise one is created only once the
        // current tiles are non-null, so a loaded manifest without tiles leaves the info view
        // showing.
        if (_contentController != null) {
            _contentController.updateContent();
        } else {
            if (_folioViewUtils.getCurrentArticleTiles(_article) != null) {
                ArticleContentViewController contentController;

                synchronized (this) {
                    //Wipe the Article Info if we have one shown!
                    if(_articleInfoView != null) {
                        // Clears the article view entirely before the content view is added. The
                        // info view reference is then dropped so setDistanceFromFocusArticle stops
                        // using it.
                        _articleView.removeAllViews();
                        _articleInfoView.removeContent();
                        _articleInfoView = null;
                    }

                    // Uses the stored distance, visibility and scale, so values set before
                    // creation carry over to the new controller.
                    _contentController =
                            _controllerFactory.createArticleContentController(
                                    _article, _context, _distanceFromFocusArticle, _visibleToUser,
                                    _scale, _scaleHtmlArticlesToFillDimension);

                    contentController = _contentController;
                    final View view = contentController.getView();
                    _articleView.addView(view);
                }
            }
        }
    }

    public Article getArticle() {
        return _article;
    }

    public void removeContentAndDisableController()  {
        // The handler is removed first, so later manifest loads no longer trigger display updates.
        removeSignalHandlers();
        if(_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    public void enableController() {
        // Reattaches the handler, then may create the content controller if the manifest loaded in
        // the meantime, before enabling whichever controller exists.
        addSignalHandlers();
        displayArticleContent();
        if (_contentController != null) {
            _contentController.enableController();
        }
    }

    void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        // update the content controller if there is one, otherwise the article info view
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;

        if(_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distance, visibleToUser);
        } else if(_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distance);
        }
    }

    void setImmediateVisibility(boolean visibleToUser) {
        // Forwards only on a change, and the info view never receives visibility.
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visibleToUser);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    void updateWindowSize(WindowSize windowSize) {
        if (_contentController == null) {
            // Without a content controller the article still consumes one vertical slice of the
            // window.
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    boolean addMemoryEstimate(WindowLocation windowLocation) {
        // With no content controller there is nothing to estimate, so this reports true.
        return _contentController == null || _contentController.addMemoryEstimate(windowLocation);
    }

    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState subsequentState) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(windowLocation, subsequentState);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
        	_contentController.setContentScaleToDefault();
        }
    }

    public View getView() {
        return _articleView;
    }
}
