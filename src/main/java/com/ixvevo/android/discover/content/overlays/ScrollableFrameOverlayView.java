/*
 * Shows a frame whose content scrolls in two dimensions and is split into a grid of frame-sized
 * chunks, each listing the child overlays that touch it. As the scroll view moves, onScrollChanged
 * tracks the viewport's edge chunks and a sticky focus chunk. Children in visible chunks are
 * created on demand, kept in _inViewContent and put IN_VIEW. Children in the surrounding rings get
 * NEAR, FAR or OUTSIDE from their distance to the focus under the current Window, and anything
 * else is unloaded. The lifecycle delegate's callbacks pick the Window and pass focus changes on
 * to the children in _addedContent.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.OnImmediateScreenChangeListener;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.ScrollableFrameOverlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ScrollableFrameOverlayView implements ITrackableOverlay, OnImmediateScreenChangeListener, IOverlayDataStore, IOverlayView, ScrollView2D.ScrollListener {
    /* Number of chunk rings around the focus chunk handled per lifecycle state, for each window size */
    private enum Window {
        /**
         * Traced through loadDisplayedContent, IN_VIEW makes the focus chunk IN_VIEW, ring 1 NEAR
         * and ring 2 FAR; NEAR makes the focus chunk NEAR, ring 1 FAR and ring 2 OUTSIDE; FAR
         * makes ring 0 FAR and rings 1-2 OUTSIDE; OUTSIDE makes rings 0-2 OUTSIDE, so every window
         * reaches two rings out.
         */
        IN_VIEW(1, 1, 1, 0),
        NEAR(0, 1, 1, 1),
        FAR(0, 0, 1, 2),
        OUTSIDE(0, 0, 0, 3);

        public final int inView;
        public final int near;
        public final int far;
        public final int outside;

        Window(int inView, int near, int far, int outside) {
            this.inView = inView;
            this.near = near;
            this.far = far;
            this.outside = outside;
        }
    }

    /* INJECTION */
    @Inject
    ViewFactory _viewFactory;
    @Inject
    OverlayFactory _overlayFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    /* WINDOW */
    private final Article _article;
    private final Context _context;
    private final ScrollableFrameOverlay _overlay;
    private final OverlayTracker _tracker;
    private final Orientation _orientation;

    /* OVERLAY DATA */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    /**
     * Children whose chunks are currently inside the viewport; a subset of _addedContent, kept
     * empty while the Window has no in-view ring.
     */
    private final Map<Overlay, IOverlayView> _inViewContent = new HashMap<>();
    /**
     * Every child view currently created and added to the scroll view; loadDisplayedContent
     * replaces the whole map each time it runs.
     */
    private Map<Overlay, IOverlayView> _addedContent = new HashMap<>();

    /* VIEW DATA */
    private final Rect _scrollableBounds;
    /**
     * Indexed [x][y] by chunk column and row for the current orientation; one overlay can be
     * listed in several chunks, which is why the loaders below skip overlays they have already
     * handled.
     */
    private final Overlay[][][] _overlayChunkGrid;

    /* LIFECYCLE DATA */
    private int _horizontalFocusChunkIndex = -1;
    private int _verticalFocusChunkIndex = -1;
    private int _leftChunkIndex = -1;
    private int _rightChunkIndex = -1;
    private int _topChunkIndex = -1;
    private int _bottomChunkIndex = -1;
    /**
     * OUTSIDE until a lifecycle callback sets the window; its inView of 0 keeps loadVisibleContent
     * from marking anything visible.
     */
    private Window _window = Window.OUTSIDE;

    /* VIEW */
    private final ScrollView2D _scrollView;
    private final int _horizontalChunkCount;
    private final int _verticalChunkCount;

    /* LIFECYCLE */
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * The orientation picks which bounds and chunk grid are used, and any orientation other than
     * landscape or portrait is rejected. The injected factories have to be in place before the
     * scroll view is built below.
     */
    public ScrollableFrameOverlayView(Context context, Article article, ScrollableFrameOverlay overlay, Orientation orientation, SignalFactory signalFactory) {
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        /* INJECT */
        MainApplication.getApplication().getApplicationGraph().inject(this);

        /* WINDOW DATA */
        _article = article;
        _context = context;
        _overlay = overlay;
        // Child trackers are parented to this tracker when the children are placed.
        _tracker = new OverlayTracker(_overlay, _article, OverlayType.SCROLLABLE_FRAME);
        _orientation = orientation;

        if (_orientation == Orientation.LANDSCAPE) {
            _scrollableBounds = _overlay.landscapeScrollableBounds;
            _overlayChunkGrid = _overlay.landscapeOverlayChunkGrid;
        } else if (_orientation == Orientation.PORTRAIT) {
            _scrollableBounds = _overlay.portraitScrollableBounds;
            _overlayChunkGrid = _overlay.portraitOverlayChunkGrid;
        } else {
            throw new IllegalArgumentException("Unexpected orientation: " + _orientation);
        }

        /* LIFECYCLE DELEGATE */
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            // Each state callback first lets the base delegate record the state, then resizes the
            // window, which reloads visible and displayed children.
            @Override
            public void onInView() {
                super.onInView();
                _tracker.trackView();
                setWindowSize(Window.IN_VIEW);
            }

            @Override
            public void onNear(int offset, WindowLocation location) {
                // Read before super changes the state, so the code can tell a drop from IN_VIEW
                // apart from other transitions.
                final IContentLifecycle.LifecycleState lastState = getLifecycleState();
                super.onNear(offset, location);

                // Leaving IN_VIEW re-reads every edge and focus index straight from the scroll
                // view, instead of relying on values that only move incrementally during
                // scrolling.
                if (lastState == IContentLifecycle.LifecycleState.IN_VIEW) {
                    resetChunkIndexes();
                }
                setWindowSize(Window.NEAR);
            }

            @Override
            public void onFar(int offset, WindowLocation location) {
                super.onFar(offset, location);
                setWindowSize(Window.FAR);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                setWindowSize(Window.OUTSIDE);
            }

            // Unloads every child and leaves this view with nothing added.
            @Override
            public void onExitFar() {
                super.onExitFar();

                // Iterates over a copy of the keys because removeAndUnloadOverlay removes entries
                // from _addedContent.
                for (Overlay childOverlay : _addedContent.keySet().toArray(new Overlay[_addedContent.size()])) {
                    removeAndUnloadOverlay(childOverlay);
                }

                _inViewContent.clear();
            }

            // Visible children are loaded first so they also receive the focus call. Children
            // created later get focus in createAndPlaceOverlay instead.
            @Override
            public void onFocus() {
                super.onFocus();

                loadVisibleContent();

                for (IOverlayView overlay : _addedContent.values()) {
                    if (overlay != null) {
                        overlay.getLifecycleDelegate().onFocus();
                    }
                }
            }

            // Unfocusing discards stored child data and scrolls back to the starting position
            // before passing the unfocus on.
            @Override
            public void onUnfocus() {
                super.onUnfocus();

                _overlayDataStore.clear();

                resetScrollPosition();

                for (IOverlayView overlay : _addedContent.values()) {
                    if (overlay != null) {
                        overlay.getLifecycleDelegate().onUnfocus();
                    }
                }
            }

            // Reports FULL readiness unconditionally.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        /* VIEW */
        _scrollView = _viewFactory.createScrollView(_context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.addScrollListener(this);

        // The frame's own on-screen size; one chunk is one frame's width or height of scrollable
        // content.
        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, _orientation);

        int frameWidth = overlayBounds.width();
        int frameHeight = overlayBounds.height();
        // Scrollable-to-frame ratio per axis; for example, a 2500-wide scrollable area in a
        // 1024-wide frame gives 2.44, which rounds up to 3 horizontal chunks.
        float x = (float) _scrollableBounds.width() / frameWidth;
        float y = (float) _scrollableBounds.height() / frameHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frameWidth, x, frameHeight, y);

        // The counts clamp the chunk ranges used by loadDisplayedContent and getMemoryEstimate.
        _horizontalChunkCount = (int) Math.ceil(x);
        _verticalChunkCount = (int) Math.ceil(y);

        // A scroll bar is shown only when the overlay asks for indicators and that axis has more
        // than one chunk to scroll through.
        _scrollView.setVerticalScrollBarEnabled(_overlay.showScrollIndicators && _verticalChunkCount > 1);
        _scrollView.setHorizontalScrollBarEnabled(_overlay.showScrollIndicators && _horizontalChunkCount > 1);

        // Positions the content before the initial chunk indexes are read from the scroll view.
        resetScrollPosition();

        /* Set up the initial chunk indexes */
        onScrollChanged(_scrollView, -_scrollableBounds.left, -_scrollableBounds.top, 0, 0);
    }

    /**
     * Stops any running animation first so it cannot move the content after the reset, then
     * scrolls to the negated origin of the scrollable bounds, the same point the constructor
     * reports to onScrollChanged.
     */
    private void resetScrollPosition() {
        _scrollView.finishAnimation();
        _scrollView.scrollToScaledPosition(-_scrollableBounds.left, -_scrollableBounds.top);
    }

    /**
     * Throws if a focus index lies past the right or bottom edge index the scroll view reports.
     */
    private void resetChunkIndexes() {
        _topChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        _bottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        _leftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        _rightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
        _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);

        if (_horizontalFocusChunkIndex > _rightChunkIndex) {
            throw new IllegalStateException("Horizontal focus " + _horizontalFocusChunkIndex + " did not fall between " + _leftChunkIndex + " and " + _rightChunkIndex);
        }

        if (_verticalFocusChunkIndex > _bottomChunkIndex) {
            throw new IllegalStateException("Vertical focus " + _verticalFocusChunkIndex + " did not fall between " + _topChunkIndex + " and " + _bottomChunkIndex);
        }
    }

    /**
     * Visible content is synced before displayed content because loadDisplayedContent keeps every
     * in-view child whatever its distance.
     */
    private void setWindowSize(Window window) {
        _window = window;
        loadVisibleContent();
        loadDisplayedContent();
    }

    /**
     * The focus chunk is sticky: it moves only when it falls outside the viewport's edge range,
     * and then snaps to the nearest edge while the other axis is re-read from the inner region.
     * For example, with focus column 1 and a viewport now spanning columns 2-3, the focus becomes
     * 2. An edge change reloads visible children, and a focus change reloads lifecycle states.
     */
    @Override
    public void onScrollChanged(View scrollView, int x, int y, int oldX, int oldY) {
        boolean focusChanged;
        final boolean windowChanged;

        int newLeftChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
        int newRightChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);

        // Because the focus starts at -1, the first call always takes this branch or the vertical
        // one.
        if (newLeftChunkIndex > _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newLeftChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusChanged = true;
        } else if (newRightChunkIndex < _horizontalFocusChunkIndex) {
            _horizontalFocusChunkIndex = newRightChunkIndex;
            _verticalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_VERTICAL);
            focusChanged = true;
        } else {
            focusChanged = false;
        }

        int newTopChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.TOP);
        int newBottomChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);

        // The vertical check runs after the horizontal one, so when both axes leave the range, the
        // vertical snap decides the final horizontal focus.
        if (newTopChunkIndex > _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newTopChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusChanged = true;
        } else if (newBottomChunkIndex < _verticalFocusChunkIndex) {
            _verticalFocusChunkIndex = newBottomChunkIndex;
            _horizontalFocusChunkIndex = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.INNER_HORIZONTAL);
            focusChanged = true;
        }

        // The stored edges are updated only here, so loadVisibleContent always sees the new
        // viewport.
        if ((newLeftChunkIndex != _leftChunkIndex) || (newRightChunkIndex != _rightChunkIndex) || (newTopChunkIndex != _topChunkIndex) || (newBottomChunkIndex != _bottomChunkIndex)) {
            windowChanged = true;
            _leftChunkIndex = newLeftChunkIndex;
            _rightChunkIndex = newRightChunkIndex;
            _topChunkIndex = newTopChunkIndex;
            _bottomChunkIndex = newBottomChunkIndex;
        } else {
            windowChanged = false;
        }

        if (windowChanged) {
            loadVisibleContent();
        }

        if (focusChanged) {
            loadDisplayedContent();
        }

        // Only an active gesture that actually moved the content counts as an interaction for
        // tracking; programmatic scrolls such as resetScrollPosition do not.
        if (_scrollView.isGestureActive() && ((x != oldX) || (y != oldY))) {
            _tracker.trackStart(false);
        }
    }

    /**
     * Passes screen entry on to children in the visible chunks; getVisibleContent may create
     * children that are still missing.
     */
    @Override
    public void onImmediateScreenEnter() {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "onImmediateScreenEnter %s : %d : %s", this.getClass().getSimpleName(), hashCode(), _overlay.id);

        List<Overlay> inViewOverlays = getVisibleContent();

        for (int i = 0; i < inViewOverlays.size(); i++) {
            Overlay overlay = inViewOverlays.get(i);
            IOverlayView content = _addedContent.get(overlay);
            if (content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /** Syncs the in-view content with the overlays in the visible chunks */
    private void loadVisibleContent() {
        // Every window except IN_VIEW has inView 0, so no child counts as visible then.
        if (_window.inView < 1) {
            _inViewContent.clear();

            return;
        }

        List<Overlay> inViewOverlays = getVisibleContent();

        // Copies the keys because entries are removed while looping.
        Overlay[] currentVisibleOverlays = _inViewContent.keySet().toArray(new Overlay[_inViewContent.size()]);

        // Children that left the viewport are only told they exited the screen; their lifecycle
        // state is left for loadDisplayedContent to set.
        for (Overlay overlay : currentVisibleOverlays) {
            if (!inViewOverlays.contains(overlay)) {
                IOverlayView content = _inViewContent.get(overlay);
                if (content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
                }
                _inViewContent.remove(overlay);
            }
        }

        // getVisibleContent returns only overlays present in _addedContent, so content is non-null
        // here.
        for (int i = 0; i < inViewOverlays.size(); i++) {
            Overlay overlay = inViewOverlays.get(i);
            IOverlayView inViewView = _inViewContent.get(overlay);
            if (inViewView == null) {
                IOverlayView content = _addedContent.get(overlay);

                if (content instanceof OnImmediateScreenChangeListener) {
                    ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
                }

                // The IN_VIEW call is skipped for a child already in that state, so it is not
                // repeated.
                if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                    content.getLifecycleDelegate().onInView();
                }

                _inViewContent.put(overlay, content);
            }
        }
    }

    /**
     * Walks the chunks between the stored edges, inclusive, and creates any missing children as a
     * side effect. It returns each successfully added overlay once, even when the overlay spans
     * several chunks.
     */
    private List<Overlay> getVisibleContent() {
        List<Overlay> visibleOverlays = new ArrayList<>();

        for (int x = _leftChunkIndex; x <= _rightChunkIndex; x++) {
            for (int y = _topChunkIndex; y <= _bottomChunkIndex; y++) {
                Overlay[] overlays = _overlayChunkGrid[x][y];

                // Creating the children here means an overlay the factory cannot build, or one
                // without bounds for this orientation, is left out of the result.
                createAndPlaceOverlays(overlays);

                for (Overlay overlay : overlays) {
                    if (_addedContent.containsKey(overlay) && !visibleOverlays.contains(overlay)) {
                        visibleOverlays.add(overlay);
                    }
                }
            }
        }

        return visibleOverlays;
    }

    /**
     * Assigns every child within the window's outer ring a lifecycle state from its distance to
     * the focus chunk, collects those children into a new map, and unloads every added child not
     * in it. For example, with the IN_VIEW window, focus (2,1) and a 5x3 grid, chunk (3,0) is at
     * distance 1 and becomes NEAR with offset 0, and chunk (4,1) at distance 2 becomes FAR with
     * offset 0.
     */
    private void loadDisplayedContent() {
        Map<Overlay, IOverlayView> linearContentMap = new HashMap<>();

        // Cumulative ring limits; a limit of -1 means the state is unused because no distance is
        // negative.
        final int loadedWindow = _window.inView - 1;
        final int nearWindow = loadedWindow + _window.near;
        final int farWindow = nearWindow + _window.far;
        final int outsideWindow = farWindow + _window.outside;

        WindowLocation windowLocation = _lifecycleDelegate.getWindowLocation();
        // The range is clamped to the grid; for example, a vertical focus of 1 with reach 2 on 3
        // rows covers rows 0-2.
        int newLeft = Math.max(0, _horizontalFocusChunkIndex - outsideWindow);
        int newRight = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + outsideWindow);
        int newTop = Math.max(0, _verticalFocusChunkIndex - outsideWindow);
        int newBottom = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + outsideWindow);

        for (int x = newLeft; x <= newRight; x++) {
            for (int y = newTop; y <= newBottom; y++) {
                Overlay[] overlays = _overlayChunkGrid[x][y];

                // Empty chunks are skipped before the creation and distance work.
                if ((overlays == null) || (overlays.length == 0)) {
                    continue;
                }

                createAndPlaceOverlays(overlays);

                // Chebyshev distance, so a diagonal neighbour counts as ring 1.
                int distance = Math.max(Math.abs(_horizontalFocusChunkIndex - x), Math.abs(_verticalFocusChunkIndex - y));

                for (Overlay overlay : overlays) {
                    IOverlayView content = _addedContent.get(overlay);

                    if (content != null) {
                        // In-view children are kept as they are, since loadVisibleContent already
                        // made them IN_VIEW.
                        if (_inViewContent.containsKey(overlay)) {
                            linearContentMap.put(overlay, content);
                        } else if (distance <= loadedWindow) {
                            // An overlay in several chunks is handled only at the first chunk the
                            // column-then-row loop reaches, so its state follows that chunk's
                            // distance.
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                if (content.getLifecycleDelegate().getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                                    content.getLifecycleDelegate().onInView();
                                }
                            }
                        } else if (distance <= nearWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                // The offset counts rings past the in-view ring; for example, ring
                                // 1 under IN_VIEW gives 1 - 1 = 0.
                                content.getLifecycleDelegate().onNear(distance - _window.inView, windowLocation);
                            }
                        } else if (distance <= farWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                content.getLifecycleDelegate().onFar(distance - _window.inView - _window.near, windowLocation);
                            }
                        } else if (distance <= outsideWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                content.getLifecycleDelegate().onOutside();
                            }
                        }
                    }
                }
            }
        }

        // Compared against the old map, and copied because removeAndUnloadOverlay removes entries
        // from _addedContent.
        Overlay[] allOverlays = _addedContent.keySet().toArray(new Overlay[_addedContent.size()]);

        for (Overlay overlay : allOverlays) {
            if (!linearContentMap.containsKey(overlay)) {
                removeAndUnloadOverlay(overlay);
            }
        }

        // Children created during the loop were put into the old map and into linearContentMap, so
        // the new map still holds them.
        _addedContent = linearContentMap;
    }

    /**
     * Walks the array from last to first, placing each overlay at the index returned for the
     * overlay after it, so earlier entries sit below later ones. For example, with [A, B] and no
     * children yet, B is appended at index 0 and A is then inserted at 0, which pushes B to 1. A
     * -1 result leaves the index unchanged, so a skipped overlay does not break the order.
     */
    private void createAndPlaceOverlays(Overlay[] overlays) {
        int z = -1;
        for (int i = overlays.length -1; i >= 0; i--) {
            int newZ = createAndPlaceOverlay(overlays[i], z);

            if (newZ != -1) {
                z = newZ;
            }
        }
    }

    /**
     * Returns the child index of an existing or newly added view, or -1 when nothing could be
     * created. A zIndex of -1 means the view is appended on top.
     */
    private int createAndPlaceOverlay(Overlay overlay, int zIndex) {
        final int z;

        // Anything below -1 is not a valid position.
        if (zIndex >= -1) {
            z = zIndex;
        } else {
            throw new IllegalArgumentException("Unsupported z level " + zIndex);
        }

        // An already added overlay is not recreated, and its current index anchors the stacking
        // order of the overlays placed after it.
        if (_addedContent.containsKey(overlay)) {
            return _scrollView.getContentView().indexOfChild(_addedContent.get(overlay).getView());
        }

        // The factory receives this view, which lets the child use it as an IOverlayDataStore.
        IOverlayView content = _overlayFactory.contentForOverlay(_context, _article, overlay, this, _orientation);

        if (content == null) {
            return -1;
        }

        Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _orientation);

        // Without bounds for this orientation the created content is dropped and never added.
        if (overlayBounds == null) {
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, _orientation.toString());
            return -1;
        }

        View view = content.getView();

        // Margins are measured from the scrollable bounds' origin; for example, an overlay left of
        // 1300 with a scrollable left of 100 gives a margin of 1200.
        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
        ((RelativeLayout.LayoutParams)params).leftMargin = overlayBounds.left - _scrollableBounds.left;
        ((RelativeLayout.LayoutParams)params).topMargin = overlayBounds.top - _scrollableBounds.top;

        view.setLayoutParams(params);

        // Nests trackable children's analytics under this overlay's tracker.
        if (content instanceof ITrackableOverlay) {
            ITrackableOverlay trackableOverlay = (ITrackableOverlay) content;
            trackableOverlay.getTracker().setParent(_tracker);
        }

        final int finalZ;
        // When there is no anchor, the view goes after all current children, on top.
        if (z == -1) {
            finalZ = _scrollView.getContentView().getChildCount();
        } else {
            finalZ = z;
        }

        _scrollView.addView(view, finalZ);

        _addedContent.put(overlay, content);

        // Children created while this view is focused get focus at once, because onFocus only
        // reached the children present at that time.
        if (_lifecycleDelegate.isFocused()) {
            content.getLifecycleDelegate().onFocus();
        }

        return finalZ;
    }

    /**
     * Removes the child from both maps and from the scroll view, then calls onExitFar once the
     * view is detached. Overlays that were never added are ignored.
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_addedContent.containsKey(overlay)) {
            _inViewContent.remove(overlay);

            IOverlayView overlayView = _addedContent.remove(overlay);

            View view = overlayView.getView();
            _scrollView.removeView(view);

            overlayView.getLifecycleDelegate().onExitFar();
        }
    }

    /* PUBLIC INTERFACE */
    @Override
    public void storeDataForOverlay(Overlay overlay, Object object) {
        if (object != null) {
            _overlayDataStore.put(overlay, object);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Every child is called, because setLayerType is evaluated before the ||, and the result is
     * true if any child changed its layer.
     */
    @Override
    public boolean setLayerType(int layerType) {
        boolean layerUpdated = false;

        for (IOverlayView overlay : _addedContent.values()) {
            layerUpdated = overlay.setLayerType(layerType) || layerUpdated;
        }

        return layerUpdated;
    }

    /**
     * Works out the memory the added children would need under the given state, using the same
     * rings as loadDisplayedContent but without creating, changing or removing anything. OUTSIDE
     * and EXIT_FAR report 0, and children not yet added are not counted.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        Window window;
        switch (state) {
            case IN_VIEW:
                window = Window.IN_VIEW;
                break;
            case NEAR:
                window = Window.NEAR;
                break;
            case FAR:
                window = Window.FAR;
                break;
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }

        Map<Overlay, IOverlayView> linearContentMap = new HashMap<>();

        // Only rings up to FAR are counted; for NEAR this is -1, 0 and 1, so focus-chunk children
        // count at their NEAR estimate and ring-1 children at FAR.
        final int loadedWindow = window.inView - 1;
        final int nearWindow = loadedWindow + window.near;
        final int farWindow  = nearWindow + window.far;

        int newLeft = Math.max(0, _horizontalFocusChunkIndex - farWindow);
        int newRight = Math.min(_horizontalChunkCount - 1, _horizontalFocusChunkIndex + farWindow);
        int newTop = Math.max(0, _verticalFocusChunkIndex - farWindow);
        int newBottom = Math.min(_verticalChunkCount - 1, _verticalFocusChunkIndex + farWindow);

        int memoryEstimate = 0;

        for (int x = newLeft; x <= newRight; x++) {
            for (int y = newTop; y <= newBottom; y++) {
                Overlay[] overlays = _overlayChunkGrid[x][y];

                if ((overlays == null) || (overlays.length == 0)) {
                    continue;
                }

                int distance = Math.max(Math.abs(_horizontalFocusChunkIndex - x), Math.abs(_verticalFocusChunkIndex - y));

                for (Overlay overlay : overlays) {
                    // Each overlay is counted once, at the first chunk reached, the same as in
                    // loadDisplayedContent.
                    IOverlayView content = _addedContent.get(overlay);

                    if (content != null) {
                        if (distance <= loadedWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                memoryEstimate += content.getMemoryEstimate(IContentLifecycle.LifecycleState.IN_VIEW);
                            }
                        } else if (distance <= nearWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                memoryEstimate += content.getMemoryEstimate(IContentLifecycle.LifecycleState.NEAR);
                            }
                        } else if (distance <= farWindow) {
                            if (!linearContentMap.containsKey(overlay)) {
                                linearContentMap.put(overlay, content);
                                memoryEstimate += content.getMemoryEstimate(IContentLifecycle.LifecycleState.FAR);
                            }
                        }
                    }
                }
            }
        }

        return memoryEstimate;
    }

    /* TRACKING */
    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    /* DATA */
    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}
