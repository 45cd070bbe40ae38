/*
 * Drives the scroll view that shows one article's tiles and their overlays, creating,
 * lifecycle-notifying and removing tile content as the article's scroll position and its distance
 * from the focused article change. The constructor injects dependencies, sizes the scroll view and
 * subscribes to the article's scroll-position and named-anchor signals. onScrollChanged writes new
 * positions back to the article, and the article's signal then calls the position handler, which
 * updates immediate visibility and invalidates memory windows. Callers drive memory windows
 * through onLifecycleUpdateStarting, updateWindowSize, addMemoryEstimate and setContentLifecycle,
 * which map window locations to tile indices and load or unload tiles. Loaded content is tracked
 * in maps keyed by tile and by overlay, with overlays reference-counted, and visibility blockers
 * are lifted only once a ContentReadyHandler reports a tile ready.
 */
package com.ixvevo.android.discover.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.AnalyticsFolioController;
import com.ixvevo.android.discover.content.ContentFactory;
import com.ixvevo.android.discover.content.ContentReadyHandler;
import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.content.OnImmediateScreenChangeListener;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.IOverlayDataStore;
import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.content.overlays.OverlayFactory;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Dimension;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.CollectionUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

/**
 * Serves both as the overlay data store handed to every overlay it creates and as the scroll
 * listener of its own scroll view.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener
{
    /**
     * The injected fields stay package-visible so the generated adapter can assign them. They are
     * filled inside the constructor before any of them is used.
     */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ContentFactory _contentFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    AnalyticsFolioController _analyticsFolioController;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;

    private final Article _article;

    private final Context _context;
    /**
     * When this is non-null and the article is HTML, every tile is laid out at this size instead
     * of at its own bounds.
     */
    private final Dimension _scaleHtmlArticlesToFillDimension;
    // Cached article properties.
    private final boolean _isHtmlArticle;
    /**
     * Cached once from FolioViewUtils in the constructor. It controls snapping, the focus-index
     * math, and whether tiles inside the visible range are promoted to IN_VIEW.
     */
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;

    // Primary content.
    private ScrollView2D _scrollView = null;
    /**
     * Loaded lazily by getArticleTiles and then reused, so the tile list stays fixed for the life
     * of this controller.
     */
    private List<Tile> _articleTiles = null;

    /**
     * Keyed by tile.index and marks tiles whose asset and overlays were created;
     * createAndPlaceTile checks it so a tile is not created twice.
     */
    private final SparseArray<Tile> _loadedTiles = new SparseArray<Tile>();
    /**
     * A tile can map to null when the content factory returned no content, so containsKey and
     * get() != null mean different things here.
     */
    private final Map<Tile, IContent> _assetViews = new HashMap<Tile, IContent>();
    /**
     * Several tiles can share one overlay, so each entry carries a reference count that rises for
     * each placing tile and falls for each removal.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
    /**
     * Holds one handler per tile that has reached a lifecycle state; the handler decides when the
     * tile's visibility blockers are lifted or restored.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();
    /**
     * Cleared at each lifecycle update, so an overlay shared by several tiles gets its near, far
     * or in-view call only once per pass.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Follows the same per-pass rule for memory estimates, so a shared overlay's memory is counted
     * once.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;
    /**
     * Holds tiles whose blockers were lifted by showContent; hideContent and
     * unregisterReadyListeners take them out again.
     */
    private final Set<Tile> _visibleTiles = new HashSet<Tile>();
    /**
     * Holds the tile indices visible after the last window change and is used to find the tiles
     * that dropped out of view.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

    // Resource Controller management.
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private WindowSize _windowSize = null;
    /**
     * Holds the inclusive first and last tile index allowed by the current window, read after the
     * WindowSize unconsume call; it is {-1, -1} until the first updateWindowSize.
     */
    private final int[] _windowTileRange = {-1, -1};
    /**
     * Cleared when the article leaves focus, so overlay data survives only while the article is
     * focused.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

    /**
     * Fires when the article's named anchor changes and passes the anchor to every loaded HTML
     * tile asset.
     */
    private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<String> message)
        {
            Object sender = message.getSender();
            if (sender instanceof Article)
            {
                // The anchor is read once, before the loop, so every HTML asset receives the same
                // value even though the getter resets it.
                String anchor = ((Article) sender).getAndResetNamedAnchor();
                for (Tile tile : _assetViews.keySet())
                {
                    IContent content = _assetViews.get(tile);
                    if (content instanceof HtmlAssetView)
                    {
                        ((HtmlAssetView) content).navToNamedAnchor(anchor);
                    }
                }
            }
        }
    };

    /**
     * Reacts to scroll position changes from any sender: it updates immediate visibility, decides
     * whether memory windows must be recomputed, and resyncs the scroll view when another sender
     * moved the position.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            ScrollPosition oldPosition = message.getOldValue();
            ScrollPosition newPosition = message.getNewValue();
            boolean forceScaleReset = false;

            // Only a change of the first/last index window can change which tiles are on screen.
            if (!oldPosition.equalsIntervalIndexWindow(newPosition))
            {
                handleImmediateVisibilityChange(oldPosition, newPosition);
            }

            // NONE falls through into FORCE_LIFECYCLE_UPDATE when either trigger holds, so both
            // cases share the invalidation call.
            switch (newPosition.getOptions())
            {
                case NONE:
                {
                    // When scrolling by finger if the window changes then force a lifecycle
                    // update.
                    boolean lifecycleChangeTriggeredByScrollGesture = _articleIsSmoothscrolling &&
                        !oldPosition.equalsIntervalIndexWindow(newPosition);

                    // Without smooth scrolling, a changed focus index also forces a lifecycle update.
                    boolean lifecycleChangeTriggeredByAnimation = !_articleIsSmoothscrolling &&
                        (oldPosition.getFocusIndex() != newPosition.getFocusIndex());

                    // For example, in a paged article a move from focus 2 to focus 3 invalidates
                    // the windows, while a change that keeps focus 2 breaks out with no
                    // invalidation.
                    if (!lifecycleChangeTriggeredByScrollGesture && !lifecycleChangeTriggeredByAnimation)
                    {
                        break;
                    }
                }
                case FORCE_LIFECYCLE_UPDATE:
                {
                    _memoryManager.onLifecycleWindowsInvalidated();
                    break;
                }
                case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
                {
                    _memoryManager.onLifecycleWindowsInvalidated();
                    forceScaleReset = true;
                    break;
                }
                default:
                {
                    // Any other option is logged and otherwise ignored, leaving memory windows and
                    // scale untouched.
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
                    break;
                }
            }
            //update the scroll position if the child views notify us of the scroll change,
            // no need if this controller is responsible for the change
            if (message.getSender() != ArticleContentViewController.this)
            {
                // Any running animation is stopped first so it does not move the view away from
                // the position jumped to next.
                _scrollView.finishAnimation();
                ArticleContentViewController.this.scrollToCurrentPosition();
            }
            if (forceScaleReset)
            {
                setContentScaleToDefault();
            }
        }
    };

    /**
     * Validates the inputs, injects dependencies through the application graph, and caches article
     * properties before building the views, because initContentViews reads those cached values.
     */
    public ArticleContentViewController(Article article, Context context,
        int distanceFromFocusArticle, boolean visibleToUser,
        float loadScaleFactor, Dimension scaleHtmlArticlesToFillDimension)
    {
        if (article == null || context == null)
        {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // This must run before any use of the injected fields, including _folioViewUtils a few
        // lines below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
        _articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article) == LayoutType.HORIZONTAL;
        _context = context;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;
        _previouslyLoadedOverlays = new HashSet<Overlay>();
        _previouslyEstimatedOverlays = new HashSet<Overlay>();
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);
        // The signal handlers are added only after view setup, so the position sync done inside
        // initContentViews does not reach this controller's own handler.
        initContentViews(loadScaleFactor);
        addSignalHandlers();
    }

    /**
     * Build out the primary scroll view.
     */
    private void initContentViews(float loadScaleFactor)
    {
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.addScrollListener(this);
        if (_isHtmlArticle)
        {
            // HTML articles have scaling and doubletap disabled.
            _scrollView.setScalingEnabled(false);
            _scrollView.setDoubletapEnabled(false);
        }
        setScrollDimensionsAndScrollBehavior(loadScaleFactor);
        scrollToCurrentPosition();
        // isForce true makes the focus and visibility pass run even though the distance and
        // visibility already equal the values the constructor stored.
        setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
    }

    /**
     * Asks the memory manager to recompute windows only when this article holds a window with an
     * enabled location; before the first updateWindowSize it does nothing.
     */
    void updateContent()
    {
        if (_windowSize != null && _windowSize.containsEnabledWindowLocation())
        {
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    }

    /**
     * Paired with removeSignalHandlers; enableController and removeContentAndDisableController
     * call the pair to subscribe again or to unsubscribe.
     */
    private void addSignalHandlers()
    {
        _article.getScrollPositionChangedSignal().add(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
    }

    private void removeSignalHandlers()
    {
        _article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
        _article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
    }

    /**
     * Sets how far this article is from the focused article and whether it is visible to the user.
     * Content is focused when the distance becomes zero and unfocused when it leaves zero.
     *
     * @param distance the distance to the focused article. If the article
     *                 is the focused article, use 0
     */
    void setDistanceFromFocusArticle(int distance, boolean visibleToUser)
    {
        setDistanceFromFocusArticle(distance, visibleToUser, false);
    }

    /**
     * With isForce false nothing changes unless the distance differs, but visibility is still
     * passed on at the end. Going from 0 to 2 unfocuses every loaded asset and overlay and clears
     * overlay data, going from 3 to 0 focuses them, and going from 2 to 3 only stores the new
     * distance.
     */
    private void setDistanceFromFocusArticle(int distance, boolean visibleToUser, boolean isForce)
    {
        if (distance != _distanceFromFocusArticle || isForce)
        {
            if (_distanceFromFocusArticle == 0 && distance != 0)
            {
                // Leaving focus: unfocus all content and drop stored overlay data.
                for (Tile tile : getArticleTiles())
                {
                    IContent asset = _assetViews.get(tile);
                    if (asset != null)
                    {
                        asset.getLifecycleDelegate().onUnfocus();
                    }

                    for (Overlay overlay : tile.overlays)
                    {
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if (contentRef != null && contentRef.content != null)
                        {
                            contentRef.content.getLifecycleDelegate().onUnfocus();
                        }
                    }
                }
                _overlayDataStore.clear();
            }

            // The distance is stored before the focus loop; createAndPlaceTileAsset and
            // createAndPlaceOverlay also read it to focus content created later.
            _distanceFromFocusArticle = distance;

            if (distance == 0)
            {
                for (Tile tile : getArticleTiles())
                {
                    IContent asset = _assetViews.get(tile);
                    if (asset != null)
                    {
                        asset.getLifecycleDelegate().onFocus();
                    }
                    for (Overlay overlay : tile.overlays)
                    {
                        OverlayContentRef contentRef = _overlayViews.get(overlay);
                        if (contentRef != null && contentRef.content != null)
                        {
                            contentRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }
        }

        setImmediateVisibility(visibleToUser, isForce);
    }

    /**
     * Called at the start of each lifecycle pass so that the per-pass overlay sets used by
     * setTileInView, setTileNear, setTileFar and addMemoryEstimate start empty.
     */
    void onLifecycleUpdateStarting()
    {
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    /**
     * Passes _windowTileRange to the WindowSize unconsume call for the article's axis around the
     * focus tile, then reads the array as an inclusive range and unloads every loaded tile outside
     * it. For a range of {2, 4} with tiles 1 and 3 loaded, only tile 1 is unloaded. Nothing is
     * loaded here.
     */
    void updateWindowSize(WindowSize windowSize)
    {
        ScrollPosition currentScrollPosition = _article.getScrollPosition();
        int focusIndex = currentScrollPosition.getFocusIndex();
        int firstIndex = 0;
        // For an empty tile list this is -1.
        int lastIndex = getArticleTiles().size() - 1;
        if (_articleIsHorizontal)
        {
            windowSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, firstIndex, lastIndex);
        }
        else
        {
            windowSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, firstIndex, lastIndex);
        }

        _windowSize = windowSize;

        // No loads here; only unload tiles that fall outside the window.
        List<Tile> tiles = getArticleTiles();
        // The loop runs over a separate Set, because setTileExitFar removes entries from
        // _loadedTiles during the loop.
        Set<Tile> loadedTiles = CollectionUtils.sparseArrayToSet(_loadedTiles);
        for (Tile tile : loadedTiles)
        {
            int index = tiles.indexOf(tile);
            if (index < _windowTileRange[0] || index > _windowTileRange[1])
            {
                setTileExitFar(tile);
            }
        }
    }

    /**
     * Creates the tile for the location if needed, then registers its asset and its
     * not-yet-estimated overlays with the memory manager under that location and state. It returns
     * false when the manager refuses anything, after removing what it added for this location. A
     * location with no tile on this article's axis gives index -1 and returns true with nothing
     * added.
     */
    boolean addMemoryEstimate(WindowLocation windowLocation)
    {
        List<Tile> tiles = getArticleTiles();
        int index = getTileIndex(windowLocation);
        if (index < 0 || index >= tiles.size())
        {
            return true;
        }

        Tile tile = tiles.get(index);

        IContentLifecycle.LifecycleState state = windowLocation.getLifecycleState();

        createAndPlaceTile(tile);
        IContent asset = _assetViews.get(tile);
        // The refused asset is also passed to removeContent before the call fails.
        if (asset != null && !_memoryManager.addContent(asset, windowLocation, state))
        {
            _memoryManager.removeContent(asset, windowLocation, state);
            return false;
        }

        // Collects the overlays this call touches so that a failure can be rolled back.
        List<Overlay> overlays = new ArrayList<>();
        boolean success = true;
        for (Overlay overlay : tile.overlays)
        {
            // Overlays already estimated in this pass are skipped so that shared overlays are not
            // counted twice.
            if (_previouslyEstimatedOverlays.contains(overlay))
            {
                continue;
            }
            overlays.add(overlay);
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            if (contentRef != null && contentRef.content != null &&
                !_memoryManager.addContent(contentRef.content, windowLocation, state))
            {
                success = false;
                break;
            }
        }

        if (!success)
        {
            // The rollback covers every overlay collected so far, including the one whose add just
            // failed; the tile asset, once accepted, is not removed here.
            for (Overlay overlay : overlays)
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null && contentRef.content != null)
                {
                    _memoryManager.removeContent(contentRef.content, windowLocation, state);
                }
            }
            return false;
        }

        // Overlays are marked as estimated only after the whole tile succeeded, so a failed tile
        // is estimated afresh on a later call.
        for (Overlay overlay : overlays)
        {
            _previouslyEstimatedOverlays.add(overlay);
        }

        return true;
    }

    /**
     * Maps the window location to a tile and applies the lifecycle state to it; locations that map
     * to no tile, or to an index out of range, are only logged.
     */
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState state)
    {
        List<Tile> tiles = getArticleTiles();
        ScrollPosition scrollPosition = _article.getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        int index = getTileIndex(windowLocation);
        WindowLocation centerLocation = _windowSize.getCenterLocation();
        // getTileIndex returns -1 for a location that does not apply to this article's axis.
        if (index == -1)
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), focusIndex, windowLocation, state, centerLocation);
        }
        else if (index < 0 || index >= tiles.size())
        {
            DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), index, focusIndex, windowLocation, state, centerLocation);
        }
        else
        {
            // For the focused smooth-scrolling article, any tile between the position's first and
            // last index is promoted to IN_VIEW whatever state was requested; otherwise only the
            // IN_VIEW location is promoted.
            if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && index >= scrollPosition.getFirstIndex() && index <= scrollPosition.getLastIndex())
            {
                DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", _article.getIndex(), index);
                state = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            else if (windowLocation == WindowLocation.IN_VIEW)
            {
                state = IContentLifecycle.LifecycleState.IN_VIEW;
            }
            setTileLifecycleState(tiles.get(index), state, windowLocation);
        }
    }

    /**
     * Computes the tile index as the focus index plus the location's distance from IN_VIEW minus
     * the center location's distance. For example, in a horizontal article with focus 5, a
     * location distance of 3 and a center distance of 1 give tile 7. Locations on the other axis
     * return -1.
     */
    private int getTileIndex(WindowLocation windowLocation)
    {
        ScrollPosition scrollPosition = _article.getScrollPosition();
        int focusIndex = scrollPosition.getFocusIndex();
        int index = -1;
        WindowLocation centerLocation = _windowSize.getCenterLocation();
        switch (windowLocation)
        {
            case IN_VIEW:
                index = focusIndex;
                break;
            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal)
                {
                    index = focusIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
                }
                else if (_windowSize.getCenterLocation() == windowLocation)
                {
                    // A vertical article only maps the center horizontal location, to the focus tile.
                    index = focusIndex;
                }
                break;
            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                if (!_articleIsHorizontal)
                {
                    index = focusIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
                }
                break;
            default:
                throw new IllegalArgumentException("Unhandled window location " + windowLocation);
        }
        return index;
    }

    /**
     * IN_VIEW, NEAR and FAR create the tile first if it is missing; OUTSIDE and EXIT_FAR unload
     * it, and any other state does nothing.
     */
    private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState state, WindowLocation windowLocation)
    {
        switch (state)
        {
            case IN_VIEW:
            {
                createAndPlaceTile(tile);
                setTileInView(tile);
                break;
            }
            case NEAR:
            {
                createAndPlaceTile(tile);
                setTileNear(tile, windowLocation);
                break;
            }
            case FAR:
            {
                createAndPlaceTile(tile);
                setTileFar(tile, windowLocation);
                break;
            }
            case OUTSIDE:
            case EXIT_FAR:
            {
                setTileExitFar(tile);
                break;
            }
        }
    }

    void setImmediateVisibility(boolean visibleToUser)
    {
        setImmediateVisibility(visibleToUser, false);
    }

    /**
     * Runs only when visibility changes or is forced. It sends an immediate enter to every tile in
     * the position's first..last range, creating missing tiles, or an immediate exit to the loaded
     * ones. The tiles.size() bound stops a range that reaches past the last tile.
     */
    private void setImmediateVisibility(boolean visibleToUser, boolean isForce)
    {
        if (_visibleToUser != visibleToUser || isForce)
        {
            _visibleToUser = visibleToUser;

            ScrollPosition scrollPosition = _article.getScrollPosition();
            int firstIndex = scrollPosition.getFirstIndex();
            int lastIndex = scrollPosition.getLastIndex();
            List<Tile> tiles = getArticleTiles();

            if (_visibleToUser)
            {
                while (firstIndex <= lastIndex && firstIndex < tiles.size())
                {
                    Tile tile = tiles.get(firstIndex);
                    if (_loadedTiles.get(firstIndex) == null)
                    {
                        createAndPlaceTile(tile);
                    }
                    tileImmediateScreenEnter(tile);
                    ++firstIndex;
                }
            }
            else
            {
                while (firstIndex <= lastIndex && firstIndex < tiles.size())
                {
                    Tile tile = tiles.get(firstIndex);
                    if (_loadedTiles.get(firstIndex) != null)
                    {
                        tileImmediateScreenExit(tile);
                    }
                    ++firstIndex;
                }
            }
        }
    }

    /**
     * Tears the controller down in order: it unsubscribes first so later position changes no
     * longer reach it, disables its window locations, and leaves focus, which unfocuses content
     * and clears overlay data. It then unloads every tile and resets the zoom.
     */
    void removeContentAndDisableController()
    {
        removeSignalHandlers();
        if (_windowSize != null)
        {
            _windowSize.setLocationsToDisabled();
        }
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }

    /**
     * Counterpart of removeContentAndDisableController; tiles are not recreated here but by later
     * lifecycle or visibility calls.
     */
    void enableController()
    {
        addSignalHandlers();
        scrollToCurrentPosition();
    }

    public void setContentScaleToDefault()
    {
        // Reset any zoom on the scroll view, if it exists.
        if (_scrollView != null)
        {
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * The tile list is fetched once on first use; later calls return that same list.
     */
    List<Tile> getArticleTiles()
    {
        if (_articleTiles == null)
        {
            _articleTiles = _folioViewUtils.getCurrentArticleTiles(_article);
        }
        return _articleTiles;
    }

    /**
     * Computes the total content size along the layout axis and passes a scale multiple for each
     * axis to the scroll view. For a horizontal 768x1024 article with three 768-wide tiles,
     * contentWidth is 2304, horizontalScale is min(3.0, 3) = 3 and verticalScale is min(1.0, 1) =
     * 1.
     */
    private void setScrollDimensionsAndScrollBehavior(float loadScaleFactor)
    {
        Dimension contentDimensions;
        // HTML articles are sized to the given fill dimension when one is provided.
        if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
        {
            contentDimensions = _scaleHtmlArticlesToFillDimension;
        }
        else
        {
            contentDimensions = _folioViewUtils.getCurrentArticleDimensions(_article);
        }
        LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article);
        List<Tile> tiles = getArticleTiles();
        int contentWidth = 0;
        int contentHeight = 0;
        int widthInTiles = 1;
        int heightInTiles = 1;
        if (layoutPolicy == LayoutType.HORIZONTAL)
        {
            contentHeight = contentDimensions.height;
            if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
            {
                // Fill-dimension HTML articles count one fill page per tile instead of the tiles'
                // own widths.
                contentWidth = contentDimensions.width * tiles.size();
            }
            else
            {
                for (Tile tile : tiles)
                {
                    contentWidth += tile.bounds.width();
                }
            }
            widthInTiles = tiles.size();
        }
        else
        {
            contentWidth = contentDimensions.width;
            if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
            {
                contentHeight = contentDimensions.height * tiles.size();
            }
            else
            {
                for (Tile tile : tiles)
                {
                    contentHeight += tile.bounds.height();
                }
            }
            heightInTiles = tiles.size();
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }
        // The scale is capped at the tile count, so tiles wider than the page cannot make the
        // scroll range exceed one page per tile.
        float horizontalScale = Math.min(contentWidth / (float) contentDimensions.width,
            widthInTiles);
        float verticalScale = Math.min(contentHeight / (float) contentDimensions.height,
            heightInTiles);

        ScrollView2D.SnappingType scrollSnapping = ScrollView2D.SnappingType.NONE;
        if (!_articleIsSmoothscrolling)
        {
            // Smooth scrolling articles don't snap.
            if (layoutPolicy == LayoutType.HORIZONTAL)
            {
                scrollSnapping = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            }
            else
            {
                scrollSnapping = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(scrollSnapping, contentDimensions.width,
            horizontalScale, contentDimensions.height, verticalScale
        );

        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);
        // The initial scale rectangle is the page size times loadScaleFactor, rounded; a factor of
        // 0.5 on 768x1024 gives 384x512.
        int width = Math.round(loadScaleFactor * contentDimensions.width);
        int height = Math.round(loadScaleFactor * contentDimensions.height);
        _scrollView.setScalingFactor(loadScaleFactor, loadScaleFactor,
            new Rect(0, 0, width, height), true);
    }

    /**
     * Normalizes the stored position first, then scrolls only along the article's axis by its
     * pixel offset.
     */
    private void scrollToCurrentPosition()
    {
        updateArticlePosition();

        ScrollPosition scrollPosition = _article.getScrollPosition();
        int pixelOffset = scrollPosition.getPixelOffset();
        int scrollX = _articleIsHorizontal ? pixelOffset : 0;
        int scrollY = _articleIsHorizontal ? 0 : pixelOffset;
        _scrollView.scrollToScaledPosition(scrollX, scrollY);
    }

    /**
     * Re-derives the focus index from the stored pixel offset and the folio page size on the
     * article's axis, and writes a corrected position back to the article when the two disagree.
     */
    private void updateArticlePosition()
    {
        ScrollPosition scrollPosition = _article.getScrollPosition();
        int scrollX = scrollPosition.getPixelOffset();
        Dimension folioScreenSize = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
        int screenWidthInPixels = _articleIsHorizontal ? folioScreenSize.width : folioScreenSize.height;
        // For a paged horizontal article on a 1024x768 folio with offset 1536 and focus 2,
        // 1536/1024 = 1 differs from 2, so the offset is read as 1536/768 = 2 pages and rewritten
        // to 2048.
        boolean updatePosition = false;

        // Determine if we need to update the x position
        if (!_articleIsSmoothscrolling && scrollX / screenWidthInPixels != scrollPosition.getFocusIndex())
        {
            // Convert the offset from whole pages of the other orientation's size
            // to whole pages of the current size.
            scrollX = scrollX /
                ((_articleIsHorizontal) ? folioScreenSize.height : folioScreenSize.width) * screenWidthInPixels;
            updatePosition = true;
        }
        // Smooth-scrolling articles round to the nearer page: with a 1000-pixel page and offset
        // 2600, 600 > 500 gives focus 3, while at offset 2400 the focus stays 2.
        int intervalIndexShift = 0;
        if (_articleIsSmoothscrolling && scrollX % screenWidthInPixels > screenWidthInPixels / 2)
        {
            intervalIndexShift = 1;
        }
        // Capped at the last tile index so that an offset past the end cannot select a missing
        // tile.
        int adjustedFocusIndex = Math.min(
            intervalIndexShift + (int) (scrollX / screenWidthInPixels),
            _folioViewUtils.getCurrentArticleTiles(_article).size() - 1
        );
        // Determine if we need to update the focus position
        if (scrollPosition.getFocusIndex() != adjustedFocusIndex || updatePosition)
        {
            // The sender is this controller, so the position handler skips its resync scroll. The
            // first and last indices are widened to include the new focus.
            _article.setScrollPosition(new ScrollPosition(
                scrollX,
                Math.min(scrollPosition.getFirstIndex(), adjustedFocusIndex),
                Math.max(scrollPosition.getLastIndex(), adjustedFocusIndex),
                adjustedFocusIndex
            ), this, false);
        }
    }

    // ScrollView2D.ScrollListener implementation
    @Override
    public void onScrollChanged(View who, int l, int t, int oldl, int oldt)
    {
        // Reads the first and last visible chunk indices for the article's axis from the scroll
        // view and publishes them, with the raw scroll offset, as the article's new position.
        int firstIndex;
        int lastIndex;
        int scrollPosition;
        if (_articleIsHorizontal)
        {
            firstIndex = ((ScrollView2D) who).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            lastIndex = ((ScrollView2D) who).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
            scrollPosition = l;
        }
        else
        {
            firstIndex = ((ScrollView2D) who).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            lastIndex = ((ScrollView2D) who).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
            scrollPosition = t;
        }
        // An inverted pair is clamped so the window always holds at least one index.
        if (firstIndex > lastIndex)
        {
            firstIndex = lastIndex;
        }

        // Determine the actual focus index based on the calculated first/last indices.
        ScrollPosition current = _article.getScrollPosition();
        int focusIndex = current.getFocusIndex();
        // The focus moves only when the window lies wholly on one side of it. With focus 2, window
        // 3..4 gives focus 3, window 0..1 gives focus 1, and window 1..3, which still spans 2,
        // keeps focus 2.
        if (firstIndex >= focusIndex && lastIndex > focusIndex)
        {
            focusIndex = firstIndex;
        }
        else if (firstIndex < focusIndex && lastIndex <= focusIndex)
        {
            focusIndex = lastIndex;
        }
        ScrollPosition next = new ScrollPosition(scrollPosition, firstIndex, lastIndex, focusIndex);
        // Sent with this controller as sender, so the position handler does not scroll the view
        // back.
        _article.setScrollPosition(next, this, false);
    }

    /**
     * Tiles in the new first..last range that were outside the old range are created if missing
     * and get an immediate enter. Indices in the last recorded visible set but not in the new
     * range get an immediate exit if they are loaded. For example, with old set {2,3} and new
     * range 3..4, tile 4 enters and tile 2 exits.
     */
    private void handleImmediateVisibilityChange(ScrollPosition oldPosition, ScrollPosition newPosition)
    {
        // Cloned before the field is cleared, because the field is rebuilt below while the copy
        // keeps the indices that must exit.
        @SuppressWarnings("unchecked")
        Set<Integer> previousWindow = (HashSet<Integer>) _lastVisibleWindowSet.clone();
        Range<Integer> oldWindowRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());
        _lastVisibleWindowSet.clear();
        int i = newPosition.getFirstIndex();
        int max = newPosition.getLastIndex();
        List<Tile> tiles = getArticleTiles();
        while (i <= max)
        {
            previousWindow.remove(i);
            _lastVisibleWindowSet.add(i);
            if (!oldWindowRange.contains(i))
            {
                Tile enterTile = tiles.get(i);
                if (_loadedTiles.get(i) == null)
                {
                    createAndPlaceTile(enterTile);
                }
                tileImmediateScreenEnter(enterTile);
            }
            ++i;
        }
        for (int k : previousWindow)
        {
            Tile exitTile = tiles.get(k);
            if (_loadedTiles.get(k) != null)
            {
                tileImmediateScreenExit(exitTile);
            }
        }
    }

    /**
     * Places the last overlay on top, then inserts each earlier overlay at the index of the one
     * placed before it, pushing that one up a level. The final child order therefore matches the
     * list order, with the first overlay lowest. Overlays that return -1 leave the insert position
     * unchanged.
     */
    private void createAndPlaceTileOverlays(Tile tile)
    {
        // Create overlays in reverse z-order so we can place them easily
        // on the scroll view content.
        int start = tile.overlays.size() - 1;
        int lastPosition = -1;
        for (int i = start; i >= 0; i--)
        {
            Overlay overlay = tile.overlays.get(i);
            int position = createAndPlaceOverlay(_article, overlay, lastPosition);
            if (position != -1)
            {
                lastPosition = position;
            }
        }
    }

    /**
     * Creates the tile's asset and overlays once per tile.index and records the tile in
     * _loadedTiles. The first condition blocks creation only when a fill dimension is set for a
     * non-HTML article.
     */
    private void createAndPlaceTile(Tile tile)
    {
        if ((_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) &&
            _loadedTiles.get(tile.index) == null)
        {
            createAndPlaceTileAsset(_article, tile);
            createAndPlaceTileOverlays(tile);
            _loadedTiles.put(tile.index, tile);
        }
    }

    /**
     * Moves the asset to in view and reports it to analytics. It then moves each overlay, except
     * one already handled in this pass that is already IN_VIEW, and finally makes sure the tile
     * has a ready handler.
     */
    private void setTileInView(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s",
            _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

        IContent asset = _assetViews.get(tile);
        if (asset != null)
        {
            asset.getLifecycleDelegate().onInView();
        }

        _analyticsFolioController.updateAnalyticsContentInformation(
            _article,
            _isHtmlArticle,
            asset);

        for (Overlay overlay : tile.overlays)
        {
            OverlayContentRef ref = _overlayViews.get(overlay);
            // Skip overlays already handled in this update that are already in view.
            if (!_previouslyLoadedOverlays.contains(overlay) || ref == null ||
                ref.content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW)
            {
                if (ref != null && ref.content != null)
                {
                    ref.content.getLifecycleDelegate().onInView();
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(tile, WindowLocation.IN_VIEW);
    }

    /**
     * Overlays already handled in this pass are skipped, so a shared overlay keeps the state it
     * got from the first tile that reached it.
     */
    private void setTileNear(Tile tile, WindowLocation windowLocation)
    {
        int priority = windowLocation.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
            _article.getId(), _article.getIndex(), tile.index, windowLocation, tile.content.uri, priority);

        IContent asset = _assetViews.get(tile);
        if (asset != null)
        {
            asset.getLifecycleDelegate().onNear(priority, windowLocation);
        }

        for (Overlay overlay : tile.overlays)
        {
            if (!_previouslyLoadedOverlays.contains(overlay))
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null)
                {
                    contentRef.content.getLifecycleDelegate().onNear(priority, windowLocation);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(tile, windowLocation);
    }

    /**
     * Uses the same per-pass overlay rule as setTileNear, but with far notifications.
     */
    private void setTileFar(Tile tile, WindowLocation windowLocation)
    {
        int priority = windowLocation.getSubPriorityWithinWindow();
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)",
            _article.getId(), _article.getIndex(), tile.index, windowLocation, tile.content.uri, priority);

        IContent asset = _assetViews.get(tile);
        if (asset != null)
        {
            asset.getLifecycleDelegate().onFar(priority, windowLocation);
        }

        for (Overlay overlay : tile.overlays)
        {
            if (!_previouslyLoadedOverlays.contains(overlay))
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null)
                {
                    contentRef.content.getLifecycleDelegate().onFar(priority, windowLocation);
                }
                _previouslyLoadedOverlays.add(overlay);
            }
        }
        registerReadyListeners(tile, windowLocation);
    }

    /**
     * Only a tile with an _assetViews entry, even a null one, is unloaded. Unloading releases its
     * ready handler and its asset, drops one reference on each overlay, and clears its
     * _loadedTiles mark.
     */
    private void setTileExitFar(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s",
            _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

        if (_assetViews.containsKey(tile))
        {
            unregisterReadyListeners(tile);
            removeAndUnloadTileAsset(tile);

            for (Overlay overlay : tile.overlays)
            {
                removeAndUnloadOverlay(overlay);
            }

            _loadedTiles.remove(tile.index);
        }
    }

    /**
     * Only content that implements OnImmediateScreenChangeListener is notified; other assets and
     * overlays are skipped.
     */
    private void tileImmediateScreenEnter(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s",
            _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

        IContent asset = _assetViews.get(tile);
        if (asset != null && asset instanceof OnImmediateScreenChangeListener)
        {
            ((OnImmediateScreenChangeListener) asset).onImmediateScreenEnter();
        }

        for (Overlay overlay : tile.overlays)
        {
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile)
    {
        DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s",
            _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

        IContent asset = _assetViews.get(tile);
        if (asset != null && asset instanceof OnImmediateScreenChangeListener)
        {
            ((OnImmediateScreenChangeListener) asset).onImmediateScreenExit();
        }

        for (Overlay overlay : tile.overlays)
        {
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener)
            {
                ((OnImmediateScreenChangeListener) contentRef.content).onImmediateScreenExit();
            }
        }
    }

    /**
     * Unloads every tile that has an asset entry, then checks that every tracking collection is
     * empty. Leftover entries are logged as an error and cleared, with their ready handlers
     * disabled first.
     */
    void unloadAndRemoveAllTiles()
    {
        _previouslyLoadedOverlays.clear();

        // The keys are copied to an array because setTileExitFar removes them from _assetViews
        // during the loop.
        Tile[] tiles = new Tile[_assetViews.size()];
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles)
        {
            setTileExitFar(tile);
        }

        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() ||
            _loadedTiles.size() != 0 || !_contentReadyHandlers.isEmpty() ||
            !_visibleTiles.isEmpty())
        {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER,
                "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d",
                _article.getIndex(), _article.getId(), _assetViews.size(), _overlayViews.size(),
                _loadedTiles.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            _loadedTiles.clear();
            for (ContentReadyHandler handler : _contentReadyHandlers.values())
            {
                handler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    /**
     * Adds the tile asset at child index 0, below all overlays, sized to the tile bounds or to the
     * fill dimension for HTML articles, and placed at the tile's top-left. A null result is still
     * recorded, so the factory is not asked again until the tile is unloaded.
     */
    private void createAndPlaceTileAsset(Article article, Tile tile)
    {
        if (!_assetViews.containsKey(tile))
        {
            IContent content = _contentFactory.contentForTile(article, tile, _context);
            _assetViews.put(tile, content);
            if (content != null)
            {
                if (!_isHtmlArticle)
                {
                    // Non-HTML assets start blocked; showContent removes this controller's blocker
                    // once the tile is ready.
                    content.getLifecycleDelegate().addVisibilityBlocker(this);
                }

                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
                View view = content.getView();
                // For accessibility
                int tilePage = tile.index + 1;
                String pageString = _context.getString(2131296336);
                String title = _article.getTitle();
                if (title != null && !title.isEmpty())
                {
                    view.setContentDescription(title + ", " + pageString + " " + tilePage);
                }
                else
                {
                    view.setContentDescription(pageString + " " + tilePage);
                }

                RelativeLayout.LayoutParams params;
                if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle)
                {
                    params = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width,
                        _scaleHtmlArticlesToFillDimension.height);
                    params.leftMargin = tile.bounds.left;
                    params.topMargin = tile.bounds.top;
                }
                else
                {
                    params = new RelativeLayout.LayoutParams(
                        tile.bounds.width(), tile.bounds.height());
                    params.leftMargin = tile.bounds.left;
                    params.topMargin = tile.bounds.top;
                }
                _scrollView.addView(view, 0, params);
                // Content created while the article is already focused would miss the earlier
                // focus pass, so it is focused here.
                if (_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused())
                {
                    content.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    /**
     * Removes the view before notifying exit-far, and drops the map entry even when the entry is
     * null.
     */
    private void removeAndUnloadTileAsset(Tile tile)
    {
        if (_assetViews.containsKey(tile))
        {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
            IContent asset = _assetViews.get(tile);
            if (asset != null)
            {
                _scrollView.removeView(asset.getView());
                asset.getLifecycleDelegate().onExitFar();
            }
            _assetViews.remove(tile);
        }
    }

    /**
     * Returns the child index of the overlay's view, or -1 when no view was placed. A known
     * overlay only gains a reference and reports its current index. A new overlay is created,
     * blocked, laid out from its bounds for the current orientation, inserted at addPosition (or
     * on top for -1), and focused if the article is focused.
     */
    private int createAndPlaceOverlay(Article article, Overlay overlay, int addPosition)
    {
        // -1 means append on top; any lower value is rejected.
        if (addPosition < -1)
        {
            throw new IllegalArgumentException("Unsupported z level " + addPosition);
        }

        if (_overlayViews.containsKey(overlay))
        {
            OverlayContentRef ref = _overlayViews.get(overlay);
            ref.refCount++;
            // The returned index lets the next overlay be inserted just beneath this existing
            // view.
            addPosition = _scrollView.getContentView().indexOfChild(ref.content.getView());
        }
        else
        {
            Orientation orientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
            IOverlayView content = _overlayFactory.contentForOverlay(_context, _article, overlay, this, orientation);
            if (content == null)
            {
                addPosition = -1;
            }
            else
            {
                Rect bounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
                if (bounds == null)
                {
                    // The overlay has no bounds for the current orientation; skip it.
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, orientation.toString());
                    addPosition = -1;
                }
                else
                {
                    View view = content.getView();
                    content.getLifecycleDelegate().addVisibilityBlocker(this);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                    layoutParams.leftMargin = bounds.left;
                    layoutParams.topMargin = bounds.top;
                    view.setLayoutParams(layoutParams);
                    if (addPosition == -1)
                    {
                        addPosition = _scrollView.getContentView().getChildCount();
                    }
                    // Inserting at an index pushes the view that held that index, the overlay
                    // placed just before, one level up.
                    _scrollView.addView(view, addPosition);

                    if (_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused())
                    {
                        content.getLifecycleDelegate().onFocus();
                    }
                    OverlayContentRef ref = new OverlayContentRef(content);
                    _overlayViews.put(overlay, ref);
                }
            }
        }
        return addPosition;
    }

    /**
     * Each call drops one reference, and the view is removed and told to exit far only when the
     * count falls below one. An overlay shared by tiles 1 and 2 survives the unloading of tile 1
     * (count 2 to 1) and goes away with tile 2.
     */
    private void removeAndUnloadOverlay(Overlay overlay)
    {
        if (_overlayViews.containsKey(overlay))
        {
            OverlayContentRef ref = _overlayViews.get(overlay);
            ref.refCount--;
            if (ref.refCount < 1)
            {
                IOverlayView content = ref.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    /**
     * Builds one ContentReadyHandler per tile over its asset and overlays, waiting for
     * ReadyState.FULL. The callbacks look the asset up again when called instead of capturing it.
     */
    private void registerReadyListeners(Tile tile, WindowLocation windowLocation)
    {
        if (!_contentReadyHandlers.containsKey(tile))
        {
            IContent asset = _assetViews.get(tile);
            List<IContent> content = new ArrayList<IContent>();
            if (asset != null)
            {
                content.add(asset);
            }
            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null)
                {
                    content.add(ref.content);
                }
            }
            ContentReadyHandler.ContentReadyListener contentHandler = new ContentReadyHandler.ContentReadyListener()
            {
                @Override
                public void onShowContent(Object key)
                {
                    // The key is the tile that was passed to the handler's constructor.
                    Tile tile = (Tile) key;
                    showContent(tile, _assetViews.get(tile));
                }

                @Override
                public void onHideContent(Object key)
                {
                    Tile tile = (Tile) key;
                    hideContent(tile, _assetViews.get(tile));
                }
            };
            ContentReadyHandler handler = new ContentReadyHandler(tile, content,
                contentHandler, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile)
    {
        // Disabling the handler stops callbacks for a tile that is being unloaded; the tile also
        // leaves the visible set.
        ContentReadyHandler handler = _contentReadyHandlers.remove(tile);
        if (handler != null)
        {
            handler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    /**
     * Runs once per tile until it is hidden again. It lifts this controller's blocker from the
     * asset (non-HTML only, matching where it was added) and from every overlay.
     */
    private void showContent(Tile tile, IContent asset)
    {
        if (!_visibleTiles.contains(tile))
        {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER,
                "showContent: tile=%d, article=%d",
                tile.index, _article.getIndex());

            _visibleTiles.add(tile);

            if (asset != null)
            {
                if (!_isHtmlArticle)
                {
                    asset.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null && contentRef.content != null)
                {
                    contentRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }
        }
    }

    /**
     * Reverses showContent, but an overlay gets its blocker back only when its reference count is
     * exactly 1.
     */
    private void hideContent(Tile tile, IContent asset)
    {
        if (_visibleTiles.contains(tile))
        {
            DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER,
                "hideContent: tile=%d, article=%d",
                tile.index, _article.getIndex());

            _visibleTiles.remove(tile);

            if (asset != null)
            {
                if (!_isHtmlArticle)
                {
                    asset.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }

            for (Overlay overlay : tile.overlays)
            {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                if (contentRef != null && contentRef.content != null)
                {
                    if (contentRef.refCount == 1)
                    {
                        contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                    }
                }
            }
        }
    }

    /**
     * Returns the scroll view, which exists from construction on, so a caller can attach it.
     */
    public View getView()
    {
        return _scrollView;
    }

    // IOverlayDataStore Implementation

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data)
    {
        // Null data removes the entry, so retrieveDataForOverlay returns null both for data stored
        // as null and for data never stored.
        if (data != null)
        {
            _overlayDataStore.put(overlay, data);
        }
        else
        {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay)
    {
        return _overlayDataStore.get(overlay);
    }

    /**
     * The count starts at one for the tile that created the overlay; createAndPlaceOverlay
     * increments it and removeAndUnloadOverlay decrements it.
     */
    private static final class OverlayContentRef
    {
        public int refCount = 1;
        public final IOverlayView content;

        OverlayContentRef(IOverlayView content)
        {
            this.content = content;
        }
    }
}
