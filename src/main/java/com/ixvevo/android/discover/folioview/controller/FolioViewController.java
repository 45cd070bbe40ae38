package com.ixvevo.android.discover.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.analytics.AnalyticsFolioController;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.toc.TocListView;
import com.ixvevo.android.discover.folioview.view.FolioDrawerLayout;
import com.ixvevo.android.discover.folioview.view.FolioView;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.collection.SignalingArrayList;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.CollectionUtils;
import com.ixvevo.android.discover.utils.DpsIterator;
import com.ixvevo.android.discover.utils.concurrent.CalledFromWrongThreadException;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

/**
 * Owns the horizontal scroll view of a folio, one article per page-width chunk, and the
 * controllers of the articles in it. Controllers are only moved between the loaded and unloaded
 * arrays, so an index is in at most one of them. Window locations, lifecycle states and visibility
 * all follow the folio's scroll position.
 */
public class FolioViewController implements ScrollView2D.ScrollListener
{
   @Inject FolioViewModel _folioViewModel;
   @Inject ThreadUtils _threadUtils;
   @Inject ViewFactory _viewFactory;
   @Inject ViewControllerFactory _controllerFactory;
   @Inject FolioViewUtils _folioViewUtils;
   @Inject SettingsService _settingsService;
   @Inject NavigationController _navController;
   @Inject AnalyticsFolioController _analyticsFolioController;
   @Inject ActivityLifecycleService _activityLifecycleService;
   @Inject MemoryManager _memoryManager;
   @Inject MediaPlaybackManager _mediaManager;
   
   private final boolean _scaleHtmlArticlesToFill;
   private Dimension _scaleHtmlArticlesToFillDimension;
   
   private Folio _folio = null;
   // by keeping track of visible windows we can update properties that have changed since last scroll event
   // avoids updating all properties for all windows
   private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();
   
   // The folio view is composed of many articles each with their own views and view controllers.
   // the following sparse arrays are used to keep track of these unloaded and loaded controllers
   private final SparseArray<ArticleViewController> _loadedArticleControllers;
   private final SparseArray<ArticleViewController> _unloadedArticleControllers;

   private final FolioDrawerLayout _drawerLayout;
   private final TocListView _tocView;
   private final FolioView _folioView;
   private Context _context = null;
   private ScrollView2D _scrollView = null;
   private float _folioScale = 1.0f;
   
   /**
    * Sizes _controllerAtWindowLocation and bounds the memory loops. Location ordinal order decides
    * which content falls to FAR first.
    */
   private final static int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
   
   private boolean _needsLifecycleWindowUpdate = false;//set to true if updateContentLifecycle is called during a memory pass
   
   private boolean _activityPaused = false;
   /**
    * Only the latest change is kept. An earlier change during the same pause is overwritten, so
    * the later comparison uses the kept message's old value.
    */
   private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;
   
   /**
    * Window locations that are still free to be taken by an article during a lifecycle window update.
    * The focus article always takes the IN_VIEW location.
    */
   private final WindowSize _remainingWindowSize = new WindowSize();
   /**
    * The controller that holds each window location, indexed by the location's ordinal.
    */
   private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];
   

   private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
   {
      @Override
      public void onDispatch (ChangeSignalMessage<ScrollPosition> message)
      {
         handleScrollPositionChange(message);
      }
   };
   
   private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
      /**
       * Handles the android lifecycle event onPause.
       * Marks the activity as paused so scroll changes are deferred until it resumes.
       */
      @Override
      public void onDispatch (Activity message)
      {
         if(message instanceof FolioActivity && _folio != null)
         {
            // Ignored once onDestroy has cleared _folio.
            _activityPaused = true;
         }
      }
   };
   
   private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
      /**
       * Handles the android lifecycle event onPostResume.
       * Handles a scroll position change that occurred while the activity was paused.
       */
      @Override
      public void onDispatch(Activity message)
      {
         if(message instanceof FolioActivity && _folio != null)
         {
            // This is cleared before replaying; otherwise handleScrollPositionChange would store
            // the message again instead of handling it.
            _activityPaused = false;
            if(_scrollChangeWhilePaused != null)
            {
               handleScrollPositionChange(_scrollChangeWhilePaused);
               _scrollChangeWhilePaused = null;
            }
         }
      }
   };
   
   private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
      @Override
      public void onDispatch(Activity message)
      {
         if (message instanceof FolioActivity)
         {
            // Registration happens once, in initializeViews. Removal is tied to the FolioActivity
            // being destroyed, not to this controller's onDestroy.
            _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
            _activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
            _activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);
            
            _memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
         }
      }
   };
   /**
    * Handles the memory manager's invalidate reserved memory signal
    * by updating the content lifecycle windows.
    */
   private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>()
   {
      @Override
      public void onDispatch(Void message)
      {
         // Reads the folio's current position rather than a message value, so _folio must be set.
         // The handler is unregistered when the FolioActivity is destroyed.
         updateContentLifecycleWindows(_folio.getScrollPosition());
      }
   };
 
   /**
    * Constructor
    * Creates a FolioViewController
    * 
    * @param folio
    *          A folio model object
    * @param context
    *          Activity context where folio is being displayed
    */
   FolioViewController(Folio folio, Context context)
   {
      if(folio == null) throw new IllegalArgumentException("Folio must not be null.");
      if(context == null) throw new IllegalArgumentException("Context must not be null.");
      // Injection must come first; the settings service, view factory and other fields used below
      // are null until it runs.
      MainApplication.getApplication().getApplicationGraph().inject(this);
      
      _context = context;
      _folio = folio;
      
      _scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
      
      _loadedArticleControllers = new SparseArray<ArticleViewController>();
      _unloadedArticleControllers = new SparseArray<ArticleViewController>();
      
      _drawerLayout = _viewFactory.createFolioView(_context);
      _tocView = (TocListView)_drawerLayout.findViewById(R.id.tocListView);
      _folioView = (FolioView)_drawerLayout.findViewById(R.id.folio_root);
      
      // Views are built on the first size callback because the scale depends on the measured size;
      // later callbacks only log.
      _folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener()
      {
         @Override
         public void onSizeChanged(int width, int height)
         {
            initializeViews(width, height);
         }
      });
      
      // Removed again in onDestroy.
      _folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
   }
   
   /**
    * Creates the scroll view and adds it to the main view
    * Registers this class as a scroll listener with the <code>ScrollView2D</code>
    * 
    * @param width
    *          The width of the <code>ScrollView</code>
    * @param height
    *          The height of the <code>ScrollView</code>
    */
   private void initializeViews(int width, int height)
   {
      //until rotation is fully supported we will not reinitialize the view
      if(_scrollView == null)
      {
         // Add scroll view layer
         _scrollView = _viewFactory.createScrollView(_context);
         _scrollView.addScrollListener(this);
         _scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
         
         // disable scaling
         _scrollView.setScalingEnabled(false);
         
         // disable double tap
         _scrollView.setDoubletapEnabled(false);
         
         // add scroll view under the TOC layer
         _folioView.addView(_scrollView, 0);
         
         layoutFolioScrollView(width, height);
         
         // Navigate to the articles correct position
         if(_folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
         {
            if(_folio.isRightBinding())
            {
               Article article = _folio.getArticles().get(_folio.getArticles().size() - 1);
               _navController.setFolioPosition(article);
            }
            else
            {
               _navController.setFolioPosition(_folio.getArticles().get(0));
            }
         }
         else
         {
            scrollToCurrentPosition();
         }
         
         // These are added only on the first size callback, so each handler is registered once per
         // controller.
         _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
         _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
         _activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);

         _memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);//when an invalidate reserved memory message is received, update content loading
         _memoryManager.onLifecycleWindowsInvalidated();//force update on all lifecycle windows
      }
      else
      {
         DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
      }
   }
   
   /**
    * Handles a change of the folio's scroll position.
    * While the activity is paused the change is stored and handled once the activity resumes.
    * 
    * @param message
    *          The scroll position change
    */
   private void handleScrollPositionChange(ChangeSignalMessage<ScrollPosition> message)
   {
      // While paused, nothing is moved or reloaded; the message is stored for the post-resume
      // handler.
      if(_activityPaused){
         _scrollChangeWhilePaused = message;
      }
      else
      {
         ScrollPosition oldScrollPosition = message.getOldValue();
         ScrollPosition scrollPosition = message.getNewValue();
         
         // if visible state has changed, update lifecycle for all articles in the window
         if(oldScrollPosition.getFirstIndex() != scrollPosition.getFirstIndex() || oldScrollPosition.getLastIndex() != scrollPosition.getLastIndex())
         {
            handleImmediateVisibilityChange(scrollPosition);
         }
         
         // if focus article changed, we should update lifecycle for previous focus article(index 0)
         // we should update lifecycle for new focus article
         if(oldScrollPosition.getFocusIndex() != scrollPosition.getFocusIndex())
         {
            //Stop playing media on the old focus index.
            _mediaManager.onFocusArticleChanged();

            // update lifecycle windows for all articles in window
            _memoryManager.onLifecycleWindowsInvalidated();
         }
         
         // If the change did not come from this controller's own scrolling, move the scroll view to the new position.
         if(message.getSender() != this)
         {
            // Any running scroll animation is ended first, so it cannot carry the view away from
            // the position set next.
            _scrollView.finishAnimation();
            scrollToCurrentPosition();
         }
      }
   }
   
   /**
    * Calculates the scale of this folio
    * Sets scroll view's scale
    * Sets dimensions of the scroll view
    * Initializes the scroll view's <code>FrameLayout</code>
    * 
    * @param width
    *          The views width
    * @param height
    *          The views height
    */
   private void layoutFolioScrollView(int width, int height)
   {
      // Example: with a 1536x2048 view, a 768x1024 folio and ScaleUpFoliosMaximum 1.5, both ratios
      // are 2.0, the scale is capped at 1.5, and the scroll view becomes 1152x1536. Without the
      // setting the cap is 1.0, so folios shrink to fit (a 600x800 view gives 0.78125) but never
      // grow. In fill mode the folio dimension is the view size and the scale stays 1.0.
      Dimension originalFolioDimensions;
      
      if(_scaleHtmlArticlesToFill)
      {
         _scaleHtmlArticlesToFillDimension = new Dimension(width, height);
         originalFolioDimensions = _scaleHtmlArticlesToFillDimension;
         // getArticleController reads this field for new controllers. In fill mode, layout must
         // therefore run before any controller is created.
         _folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
      }
      else
      {
         originalFolioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
      }
      
      int orientedFolioWidth = originalFolioDimensions.width;
      int orientedFolioHeight = originalFolioDimensions.height;
      
      float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
      
      float widthDifference = (float)width / originalFolioDimensions.width;
      float heightDifference = (float)height / originalFolioDimensions.height;
      // don't zoom in beyond maximum
      _folioScale = _scaleHtmlArticlesToFill ? 1.0f : Math.min(Math.min(widthDifference, heightDifference), scaleUpFoliosMaximum);
      
      _folioViewModel.setCurrentFolioAnchorScale(_folioScale);

      int scaledFolioWidth = Math.round(_folioScale * originalFolioDimensions.width);
      int scaledFolioHeight = Math.round(_folioScale * originalFolioDimensions.height);
      final int numArticles = _folio.getArticles().size();

      // The scaling factor is applied to the scaled folio rectangle, while the content dimensions
      // set below stay unscaled.
      _scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledFolioWidth, scaledFolioHeight), true);
      
      // update the scroll view dimensions
      FrameLayout.LayoutParams frameLp = new FrameLayout.LayoutParams(scaledFolioWidth, scaledFolioHeight, Gravity.CENTER);
      _scrollView.setLayoutParams(frameLp);
      
      // Content is numArticles chunks of the unscaled folio width, snapped horizontally only. Ten
      // articles of width 768 give 7680 units.
      _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, orientedFolioWidth, numArticles, orientedFolioHeight, 1.0f);
   }
   
   /**
    * Grabs whether the scale html articles to fill from the settings service
    * 
    * @return Whether html articles should be scaled to fill the view
    */
   private boolean getScaleHtmlArticlesToFill()
   {
      Boolean scaleToFillSetting = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
      // An absent setting counts as false.
      return (scaleToFillSetting != null && scaleToFillSetting);
   }
   
   /**
    * Grabs how much larger a folio can be scaled up
    * 
    * @return The folio views max scaling.
    */
   private float getScaleUpFoliosMaximum()
   {
      Float scaleUpFoliosMaximumSetting = _settingsService.getFloat("ScaleUpFoliosMaximum");
      // Absent values and values below 1.0 become 1.0, so this cap can never shrink a folio below
      // its fit scale.
      return Math.max((float)(scaleUpFoliosMaximumSetting == null ? 1.0f : scaleUpFoliosMaximumSetting), 1.0f);
   }
   
   /**
    * Returns the view for this class, which is the <code>drawerlayout</code>
    * 
    * @return The drawer layout for this view
    */
   public View getView()
   {
      return _drawerLayout;
   }
   
   //**********************************
   // ---------Delegate methods--------
   //**********************************
   /**
    * Deletes references to the folio and destroys the TOC view
    * Disables all loaded article controllers
    * Notifies the analytics controller that the folio is being removed
    */
   public void onDestroy()
   {
      // Remove ourselves from observing changes
      if(_folio != null)
      {
         // After this, _folio is null, so the pause and post-resume handlers ignore later events.
         _folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
         _folio = null;
      }
      
      // release our child objects
      if(_tocView != null)
      {
         _tocView.onDestroy();
      }
      
      // Remove views and release all loaded articles
      final SparseArray<ArticleViewController> loadedControllers = _loadedArticleControllers.clone();
      for(int i = 0; i < loadedControllers.size(); i++)
      {
         disableArticleController(loadedControllers.valueAt(i));
      }
      loadedControllers.clear();

      _analyticsFolioController.notifyOfRemovingFolio();
   }
   
   //**********************************
   // -------Articles controllers------
   //**********************************
   
   /**
    * Removes an articles content and moves its controller to the unloaded controllers
    * 
    * @param articleViewController
    */
   private void disableArticleController(ArticleViewController articleViewController)
   {
      // The controller must be in the loaded array and absent from the unloaded one. Either
      // violation throws, but only after its content has already been removed.
      articleViewController.removeContentAndDisableController();
      
      // Move the controller from the loaded set to the unloaded set
      final int articleIndex = articleViewController.getIndex();
      if(_loadedArticleControllers.get(articleIndex) == null)
      {
         throw new IllegalStateException("Cannot remove article at index " + articleIndex + ". Controller not found.");
      }
      _loadedArticleControllers.remove(articleIndex);
      
      if(_unloadedArticleControllers.get(articleIndex) != null)
      {
         throw new IllegalStateException("We already created a controller for article with index " + articleIndex);
      }
      _unloadedArticleControllers.put(articleIndex, articleViewController);
   }
   
   /**
    * Creates or grabs a stored <code>ArticleViewController</code> and sets it to the correct position.
    * Also adds a newly created <code>ArticleViewController</code>'s view to the scroll view.
    * 
    * @param article
    *          The article for this <code>ArticleViewController</code>
    * @param index
    *          The article's global index 
    * @param distanceFromFocus
    *          How far the <code>ArticleViewController</code> to create is from the current focus article.
    * @param isFocusArticle
    *          Whether the <code>articleViewController</code> to create is the current focus article.
    */
   private ArticleViewController getArticleController(Article article, int index, int distanceFromFocus, boolean isFocusArticle)
   {
      // Returns the view controller for the article at this index
      ArticleViewController articleViewController = _loadedArticleControllers.get(index);
      
      // There are three paths. An already loaded controller is only repositioned and its distance
      // is not updated here. An unloaded one is re-enabled and given the new distance. Otherwise a
      // controller is created and its view is added to the scroll view once; the reuse path never
      // adds the view again.
      if(articleViewController == null)
      {
         articleViewController = _unloadedArticleControllers.get(index);
         if(articleViewController == null)
         {
            DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());
            articleViewController = _controllerFactory.createArticleController(article, index, _context, distanceFromFocus, isFocusArticle, _folioScale,
                  _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);
            // lay out the view
            final Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
            
            final RelativeLayout.LayoutParams articleLayoutParams;
            if(_scaleHtmlArticlesToFill)
            {
               articleLayoutParams = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
               // Articles sit side by side through the left margin: width 768 at index 3 gives
               // 2304.
               articleLayoutParams.leftMargin = _scaleHtmlArticlesToFillDimension.width * index;//set the left margin on the layout params instead of setting the left position
            }
            else
            {
               articleLayoutParams = new RelativeLayout.LayoutParams(folioDimensions.width, folioDimensions.height);
               articleLayoutParams.leftMargin = folioDimensions.width * index;//set the left margin on the layout params instead of setting the left position
            }
            
            // The view id equals the article index.
            articleViewController.getView().setId(index);//set the id of this controller's view to the index
            
            // add the view to the scroll view
            _scrollView.addView(articleViewController.getView(), articleLayoutParams);
            // A created controller receives its distance through the factory, so only the boundary
            // position is set here.
            updateFlattenedArticlePosition(articleViewController, distanceFromFocus);
         }
         else
         {
            _unloadedArticleControllers.remove(index);
            articleViewController.enableController();
            
            updateFlattenedArticlePosition(articleViewController, distanceFromFocus);
            articleViewController.setDistanceFromFocusArticle(distanceFromFocus, isFocusArticle);
         }
         
         _loadedArticleControllers.put(index, articleViewController);
      }
      else
      {
         //move the article back to where it should be
         updateFlattenedArticlePosition(articleViewController, distanceFromFocus);
      }

      return articleViewController;
   }
   
   /**
    * Positions a horizontal article that is not the focus article at the boundary facing the focus article:
    * its last page when it is left of the focus article, its first page when it is right of it.
    */
   private void updateFlattenedArticlePosition(ArticleViewController articleViewController, int distanceFromFocus)
   {
      // don't adjust focus article position
      if(distanceFromFocus != 0)
      {
         Article articleModel = articleViewController.getArticle();
         if(distanceFromFocus < 0 &&
               _folioViewUtils.getCurrentArticleLayoutPolicy(articleModel) == LayoutType.HORIZONTAL)
         {
            _navController.setArticlePosition(articleModel, NavigationController.ArticleBoundary.LAST);
         }
         else if(distanceFromFocus > 0 &&
               _folioViewUtils.getCurrentArticleLayoutPolicy(articleModel) == LayoutType.HORIZONTAL)
         {
            _navController.setArticlePosition(articleModel, NavigationController.ArticleBoundary.FIRST);
         }
      }
   }
   
   //*****************************
   // ---------Scrolling---------
   //*****************************
   // Handles a scroll change event 
   @Override
   public void onScrollChanged(View view, int left, int top, int oldleft, int oldtop)
   {
      // Focus moves only once the viewport has left the old focus article. With focus 3, a
      // viewport over chunks 3..4 keeps 3, 4..5 gives 4, 2..3 keeps 3, 1..2 gives 2, and 2..4
      // keeps 3.
      int firstIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
      int lastIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
      
      int oldFocusIndex = _folio.getScrollPosition().getFocusIndex();
      int newFocusIndex = oldFocusIndex;
      
      if(firstIndex >= oldFocusIndex && lastIndex > oldFocusIndex)
      {
         newFocusIndex = firstIndex;
      }
      else if(firstIndex < oldFocusIndex && lastIndex <= oldFocusIndex)
      {
         newFocusIndex = lastIndex;
      }
      
      ScrollPosition newScrollPosition = new ScrollPosition(left, firstIndex, lastIndex, newFocusIndex);
      // This controller is passed as the sender, so handleScrollPositionChange does not scroll the
      // view back while the user is dragging.
      _folio.setScrollPosition(newScrollPosition, this, false);
   }
   
   /**
    * Scrolls the main view to the current focus article.
    */
   private void scrollToCurrentPosition()
   {
      int orientedFolioWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
      
      // The position is in unscaled folio units: focus 4 with width 768 scrolls to 3072.
      _scrollView.scrollToScaledPosition(orientedFolioWidth * _folio.getScrollPosition().getFocusIndex(), 0);
   }

   // This update should only be used when the scroll position does not directly change.
   //For example when the folio model is manually updated, or once the memory manager has freed up space
   /**
    * Handles the recreating and updating the lifecycles.
    * If the system is not in its memory pass, it starts one, assigns window locations to the articles around
    * the focus article and disables all loaded article controllers that no longer hold a window location.
    * Otherwise, it is already in the lifecycle so it sets needs life cycle to be true
    * 
    * @param position
    *          The current scroll position
    */
   private void updateContentLifecycleWindows(ScrollPosition position)
   {
      if(_threadUtils.isMainThread())
      {
         if(!_memoryManager.isMemoryPassActive())
         {
            // Only one pass runs at a time. A request that arrives while a pass is active is only
            // flagged, and it is replayed after this controller's next completed pass.
            _memoryManager.startMemoryPass();
            
            //reset the remaining window to all locations so any article can set the ones that are enabled
            _remainingWindowSize.setLocationsToInitialValues();
            
            //remove associations between window locations and controllers
            for(int i=0;i<_controllerAtWindowLocation.length;i+=1)
            {
               _controllerAtWindowLocation[i] = null;
            }
            
            // Starts with every loaded controller. Controllers given a place in the window are
            // taken out, and the rest are disabled after the traversal.
            final Set<ArticleViewController> disableControllerSet = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
            final Set<ArticleViewController> updateControllerSet = new HashSet<ArticleViewController>();
            
            final SignalingArrayList<Article> articleList = _folio.getArticles();
            final int remainingWindowIndex = position.getFocusIndex();
            // The traversal starts at the focus index; distanceIndex tells which side of it each
            // visited article lies on.
            DpsIterator<Article> traversalIterator = new DpsIterator<Article>(articleList, remainingWindowIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
            
            //highest article index reached so far to the right of the focus article
            int highestVisitedIndex = remainingWindowIndex;
            //lowest article index reached so far to the left of the focus article
            int lowestVisitedIndex = remainingWindowIndex;
            
            while(traversalIterator.hasNext())
            {
               final int articleIndex = traversalIterator.getIndexOfNextItem();
               //when distance index is zero, remaining window size should be updated by removing the entire enabled window set from the remaining window set 
               final int distanceIndex = articleIndex - remainingWindowIndex;
               
               if(distanceIndex > 0)
               {
                  highestVisitedIndex = articleIndex;
               }
               else if(distanceIndex < 0)
               {
                  lowestVisitedIndex = articleIndex;
               }
               
               Article article = traversalIterator.next();//store a reference to the article for clarity
               
               final int articleDistance;
               if(_folio.isRightBinding())
               {
                  // Right-bound folios measure distance from the far end. With 10 articles, focus
                  // index 1 and article index 2, the distance is (10-2-1)-1 = 6, against 2-1 = 1
                  // for left binding.
                  articleDistance = (articleList.size() - article.getIndex() - 1) - remainingWindowIndex;
               }
               else
               {
                  articleDistance = article.getIndex() - remainingWindowIndex;
               }
               
               // The focus article is always taken. An article on either side is taken only while
               // that side still has a free location; otherwise it is skipped and the traversal
               // goes on to the other side.
               if( 
                     distanceIndex == 0 ||
                     (distanceIndex > 0 && _remainingWindowSize.containsEnabledRightSideWindowLocation()) ||
                     (distanceIndex < 0 && _remainingWindowSize.containsEnabledLeftSideWindowLocation()) 
                 )
               {
                  final ArticleViewController articleController = getArticleController(article, articleIndex, articleDistance, articleDistance == 0);

                  //this controller is still in use, so it must not be disabled
                  disableControllerSet.remove(articleController);
                  
                  final WindowSize controllerWindowSize = articleController.getWindowSize();

                  if(distanceIndex == 0)
                  {
                     // The focus controller may claim locations on both sides; IN_VIEW is forced
                     // afterwards.
                     controllerWindowSize.copyEnabledWindowLocations(_remainingWindowSize);
                     
                     //always set the view location after copying enabled windows to override the behavior of the copy if necessary
                     controllerWindowSize.setCenterLocation(WindowLocation.IN_VIEW);
                  }
                  else if(distanceIndex > 0)
                  {
                     //pass a reference of the remaining window size to have it updated with locations that are enabled
                     controllerWindowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
                  }
                  else
                  {
                     //pass a reference of the remaining window size to have it updated with locations that are enabled
                     controllerWindowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
                  }
                  
                  articleController.updateWindowSize(controllerWindowSize);
                  
                  // disable the remaining window members before the deciding whether to break the loop
                  _remainingWindowSize.disableFrom(controllerWindowSize);//locations taken by this controller are no longer available
                  
                  for(final WindowLocation location: WindowLocation.values())
                  {
                     if(controllerWindowSize.get(location))//check whether the window location should be enabled
                     {
                        final int locationIndex = location.ordinal();
                        // A location can belong to only one controller. disableFrom above removes
                        // taken locations from the remaining set, so a second claim means the
                        // window sizes disagree.
                        if(_controllerAtWindowLocation[locationIndex] != null)
                        {
                           throw new IllegalStateException("Article controller was not null at location " + location);
                        }
                        
                        _controllerAtWindowLocation[locationIndex] = articleController;//associate this location with the controller so lifecycle state can be set

                        //store the instance of the article controller so a tracking item can be added
                        updateControllerSet.add(articleController);
                     }
                  }
               }
               else
               {
                  //no window locations left on this side of the focus article
                  continue;
               }
               
               // Stop after a right-side article when the right side has no free location and the
               // left side either has been walked down to index 0 or has no free location either.
               // The next condition mirrors this for the left side and the last index.
               final boolean noRemainingRightSideEnabled = (distanceIndex > 0 &&
                     !_remainingWindowSize.containsEnabledRightSideWindowLocation() &&
                     (lowestVisitedIndex <= 0 ||
                     !_remainingWindowSize.containsEnabledLeftSideWindowLocation())
                  );
               
               final boolean noRemainingLeftSideEnabled = (distanceIndex < 0 &&
                     !_remainingWindowSize.containsEnabledLeftSideWindowLocation() &&
                     (highestVisitedIndex >= articleList.size() - 1 ||
                     !_remainingWindowSize.containsEnabledRightSideWindowLocation())
                  );
               
               //stop once no more window locations can be assigned
               if(distanceIndex == 0)
               {
                  if(!_remainingWindowSize.containsEnabledWindowLocation())
                  {
                     break;
                  }
               }
               else if (noRemainingRightSideEnabled || noRemainingLeftSideEnabled)
               {
                  break;
               }
            }
            
            //remove any remaining controllers no longer part of the window size
            for(final ArticleViewController controller: disableControllerSet)
            {
               disableArticleController(controller);
            }
            
            //set tracking items for this chunk update controller
            for(final ArticleViewController controller: updateControllerSet)
            {
               // All controllers are told the update is starting before any distance or lifecycle
               // state is set.
               controller.onLifecycleUpdateStarting();
            }
            
            for(final ArticleViewController controller: updateControllerSet)
            {
               // Distance here is by plain index, without the right-binding mirroring used during
               // the traversal.
               final int distanceFromFocus = controller.getIndex() - remainingWindowIndex;
               final boolean isFocusArticle = distanceFromFocus == 0;
               controller.setDistanceFromFocusArticle(distanceFromFocus, isFocusArticle);
               if(!isFocusArticle)
               {
                  // Only non-focus articles are reset to the default scale, so the focus article's
                  // scale is left as it is.
                  controller.setArticleScaleToDefault();
               }
            }
            
            //attempt to add increments to the memory feasibility
            int within_lifecycle_location_end = 0;//default to zero index values where loop is not entered
            //iterate through all lifecycle locations and attempt to add an incremental memory requirement
            for(within_lifecycle_location_end=0;within_lifecycle_location_end<WINDOW_LOCATION_LENGTH;within_lifecycle_location_end+=1)
            {
               final ArticleViewController controller = _controllerAtWindowLocation[within_lifecycle_location_end];
               
               if(controller != null)
               {
                  final boolean hasNextMemoryEstimate = controller.addMemoryEstimate(WindowLocation.values()[within_lifecycle_location_end]);
                  
                  /*
                   * memory required for this group of windows now requires FAR lifecycle states
                   */
                  if(!hasNextMemoryEstimate)
                  {
                     DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. Setting FAR on all remaining content starting with window location %s", WindowLocation.values()[within_lifecycle_location_end]);
                     break;
                  }
               }
            }
            
            /*
             * set all remaining memory locations as far
             */
            for(int far_location_start=within_lifecycle_location_end/*where the above loop ended*/;far_location_start<WINDOW_LOCATION_LENGTH;far_location_start+=1)
            {
               final ArticleViewController controller = _controllerAtWindowLocation[far_location_start];
               
               if(controller != null)
               {
                  final WindowLocation windowLocation = WindowLocation.values()[far_location_start];
                  final IContentLifecycle.LifecycleState contentLifecycleState = IContentLifecycle.LifecycleState.FAR;
                  // A controller holding several locations gets one state per location.
                  controller.setContentLifecycle(windowLocation, contentLifecycleState);
               }
            }
            
            /*
             * set enabled windows as per their default memory usage policy
             */
            for(int i=0;i<within_lifecycle_location_end;i+=1)
            {
               final ArticleViewController controller = _controllerAtWindowLocation[i];
               
               if(controller != null)
               {
                  final WindowLocation windowLocation = WindowLocation.values()[i];
                  final IContentLifecycle.LifecycleState contentLifecycleState = windowLocation.getLifecycleState();
                  controller.setContentLifecycle(windowLocation, contentLifecycleState);
               }
            }
            
            // The pass is ended before the replay so that the recursive call starts a new pass
            // instead of flagging itself again.
            _memoryManager.endMemoryPass();
            
            if(_needsLifecycleWindowUpdate)
            {
               _needsLifecycleWindowUpdate = false;
               DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
               // The replay uses the position current at the end of this pass, not the one passed
               // in.
               updateContentLifecycleWindows(_folio.getScrollPosition());
            }
         }
         else
         {
            _needsLifecycleWindowUpdate = true;
         }
      }
      else
      {
         throw new CalledFromWrongThreadException("Must update content windows on the ui thread");
      }
   }
   
   /**
    * Update the visibility of articles within the view.
    * @param scrollPosition
    */
   private void handleImmediateVisibilityChange(ScrollPosition scrollPosition)
   {
      //create a reference to the last visible window becase we are going to repopulate with current visible windows
      //this way we can see what has left view
      final Set<Integer> lastVisibleWindowSet = _lastVisibleWindowSet;
      //start a new instance set to repopulate with current visible windows
      _lastVisibleWindowSet = new HashSet<Integer>();
      
      //update articles that should be visible and add a reference to the last instance set
      for(int i=scrollPosition.getFirstIndex();i<=scrollPosition.getLastIndex();i+=1)
      {
         // Every index from first to last inclusive gets a loaded controller, even outside a
         // lifecycle pass. Example: if 1..2 were visible and 2..3 are now, 3 is shown, 2 stays
         // shown and 1 is hidden.
         ArticleViewController articleViewController = getArticleController(_folio.getArticles().get(i), i, (i - scrollPosition.getFocusIndex()), true);
         articleViewController.setImmediateVisibility(true);
         //this index is still visible, so it must not be hidden below
         lastVisibleWindowSet.remove(i);
         //copy a reference of this current visible window index to the instance
         _lastVisibleWindowSet.add(i);
      }
      
      //remaining items in the last set should no longer be visible
      for(Integer key:lastVisibleWindowSet)
      {
         ArticleViewController articleViewController = _loadedArticleControllers.get(key);
         if(articleViewController != null)//the controller may no longer be loaded
         {
            articleViewController.setImmediateVisibility(false);
         }
      }
   }

}
