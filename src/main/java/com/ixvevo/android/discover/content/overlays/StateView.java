/*
 * Hosts the child overlays of one state of a multi-state overlay as a ViewGroup. It creates them
 * lazily and passes lifecycle, scaling, layer and binding calls down to them. An anonymous
 * ContentLifecycleDelegate forwards each lifecycle event to every child. The in-view, near, far
 * and outside events first call initializeChildOverlays, which builds the children once for the
 * current orientation. Two ContentReadyHandlers then link readiness: the state's ready state
 * follows the children's PARTIAL readiness, and a shared blocker hides the children until the FULL
 * handler reports them shown. Layout multiplies each child's unscaled bounds, kept in
 * RelativeLayout params, by the current scaling factor.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.ContentReadyHandler;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.IPlayableContent;
import com.ixvevo.android.discover.content.IScalableContent;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.MultiStateOverlay;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

public class StateView extends ViewGroup implements IContent, IScalableContent
{
    /**
     * How a state change affects this state: BECOME_ACTIVE focuses it, BECOME_INACTIVE pauses
     * playable children, and NONE unfocuses it.
     */
    enum ActiveStateChange
    {
        BECOME_ACTIVE, BECOME_INACTIVE, NONE
    }

    OverlayFactory _overlayFactory = null;

    FolioViewUtils _folioViewUtils;

    ThreadUtils _threadUtils;

    private final Article _article;

    private final MultiStateOverlay.State _overlay;

    private final Orientation _orientation;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Holds the IOverlayView children in creation order. The same views are added as Android
     * children, but onMeasure and onLayout walk this list instead of getChildAt.
     */
    private final List<IContent> _children;

    /**
     * This factor, _scalingFactor and _childViewport are stored so that addView can pass the
     * current values to children added later.
     */
    private float _anchorScalingFactor = 1;

    private float _scalingFactor = 1;

    private Rect _childViewport = null;

    /**
     * Makes initializeChildOverlays build the children only once, although four lifecycle events
     * call it.
     */
    private boolean _isLoaded = false;

    /**
     * Both ready handlers are created only when at least one child exists, and they stay null
     * otherwise.
     */
    private ContentReadyHandler _partialReadyHandler = null;

    private ContentReadyHandler _fullReadyHandler = null;

    /**
     * Set as the parent tracker of every child that implements ITrackableOverlay.
     */
    private final OverlayTracker _parentTracker;

    /**
     * The store is captured by the delegate overrides and is only used when the children are first
     * built.
     */
    StateView(Context context,
            Article article,
            MultiStateOverlay.State overlay,
            final IOverlayDataStore store,
            Orientation orientation,
            OverlayFactory overlayFactory,
            FolioViewUtils folioViewUtils,
            ThreadUtils threadUtils, OverlayTracker parentTracker, SignalFactory signalFactory)
    {
        super(context);
        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = overlayFactory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = parentTracker;
        _children = new ArrayList<>();
        // Each override calls super first, logs, and then repeats the same event on every child.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory)
        {
            @Override
            public void onInView()
            {
                /*
                 * The children are created lazily, on the first lifecycle event that needs them.
                 */
                super.onInView();
                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                // On the first call this builds the children before they are forwarded the event;
                // later calls return at once.
                initializeChildOverlays(store);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int articlesAway, WindowLocation location)
            {
                super.onNear(articlesAway, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s",
                        articlesAway, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onNear(articlesAway, location);
                }
            }

            @Override
            public void onFar(int articlesAway, WindowLocation location)
            {
                super.onFar(articlesAway, location);
                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s",
                        articlesAway, _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onFar(articlesAway, location);
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                initializeChildOverlays(store);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar()
            {
                // Unlike the entering events, this one does not call initializeChildOverlays, so
                // with no children built it only reaches super.
                super.onExitFar();
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                /*
                 * The children stay initialized, so that return trips do not have to re-create them.
                 */
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
                        _article.getId(), _overlay.id);
                for (IContent child : _children)
                {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object sender, int visibility)
            {
                // Only VISIBLE and INVISIBLE are accepted; GONE or any other value throws. The
                // blocker key here is this StateView, separate from the _children list used as the
                // readiness key, so the two are added and removed independently.
                switch (visibility)
                {
                    case View.VISIBLE:
                        //This StateView no longer blocks its children from showing.
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;
                    case View.INVISIBLE:
                        //This StateView blocks its children while it is hidden.
                        for (IContent child : _children)
                        {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }
                // The children's blockers change before this state's own visibility is updated.
                super.setContentVisibility(sender, visibility);
            }
        };
    }

    public String getName()
    {
        return _overlay.id;
    }

    /**
     * The method is synchronized on this view, so two lifecycle calls on different threads cannot
     * both pass the _isLoaded check and build the children twice.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore store)
    {
        if (_isLoaded)
        {
            return;
        }
        _isLoaded = true;

        List<Overlay> childOverlays;

        // Any orientation other than PORTRAIT uses the landscape children.
        if (_orientation == Orientation.PORTRAIT)
        {
            childOverlays = _overlay.portraitChildren;
        }
        else
        {
            childOverlays = _overlay.landscapeChildren;
        }

        // A null list leaves _children empty, so the state becomes FULL ready right away below.
        if (childOverlays != null)
        {
            for (Overlay childOverlay : childOverlays)
            {
                IOverlayView overlayView = _overlayFactory.contentForOverlay(getContext(),
                        _article, childOverlay, store, _orientation);
                // When the factory returns null for an overlay, that overlay is skipped and gets
                // no view, tracker or readiness.
                if (overlayView != null)
                {
                    _children.add(overlayView);

                    View childView = overlayView.getView();

                    //Place the child at its unscaled overlay bounds; scaling is applied in onMeasure/onLayout
                    Rect orientedRect = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
                    // For bounds (10, 20, 110, 70) the params are 100x50 with margins 10 and 20.
                    // onLayout later scales these numbers; they are never stored scaled.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            orientedRect.width(), orientedRect.height());

                    layoutParams.leftMargin = orientedRect.left;
                    layoutParams.topMargin = orientedRect.top;

                    // This reaches the overridden three-argument addView, which pushes the current
                    // scaling factor into scalable children before they are attached.
                    addView(childView, layoutParams);

                    // Linking trackers makes the state's parent tracker the parent of each
                    // trackable child.
                    if (overlayView instanceof ITrackableOverlay)
                    {
                        ((ITrackableOverlay) overlayView).getTracker().setParent(_parentTracker);
                    }
                }
            }
        }

        // No children means nothing can become ready, so the state is marked FULL at once.
        if (_children.isEmpty())
        {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        else
        {
            // The shared _children list is the blocker key, so every child stays hidden until the
            // FULL handler removes that key from all of them together.
            for (IContent child : _children)
            {
                child.getLifecycleDelegate().addVisibilityBlocker(_children);
            }

            // The children's PARTIAL readiness maps to this state's FULL ready state, and losing
            // it maps to NONE.
            _partialReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object activityObject)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                }

                @Override
                public void onHideContent(Object activityObject)
                {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
            }, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

            // Reaching FULL readiness removes the shared blocker from every child, and losing it
            // adds the blocker back.
            _fullReadyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object activityObject)
                {
                    for (IContent child : _children)
                    {
                        child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                    }
                }

                @Override
                public void onHideContent(Object activityObject)
                {
                    for (IContent child : _children)
                    {
                        child.getLifecycleDelegate().addVisibilityBlocker(_children);
                    }
                }
            }, IContentLifecycle.ReadyState.FULL, _threadUtils);
        }
    }

    /**
     * The cast holds because initializeChildOverlays adds only IOverlayView objects to _children.
     * Before the children are built the list is empty and nothing is registered.
     */
    void registerChildrenForBinding(OverlayBindingActionService boundActionService)
    {
        for (IContent child : _children)
        {
            IOverlayView overlayView = (IOverlayView) child;
            boundActionService.registerOverlay(overlayView.getArticle(), overlayView.getData(), overlayView.getView());
        }
    }

    /**
     * This mirrors registerChildrenForBinding and removes each child by its article and overlay
     * data.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService boundActionService)
    {
        for (IContent child : _children)
        {
            IOverlayView overlayView = (IOverlayView) child;
            boundActionService.unregisterOverlay(overlayView.getArticle(), overlayView.getData());
        }
    }

    /**
     * Called when a transition between states begins; BECOME_INACTIVE leaves focus unchanged and
     * only pauses playback.
     */
    void onStateTransitionBegin(ActiveStateChange activeStateChange)
    {
        switch (activeStateChange)
        {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                /*
                 * Pause playable content while moving between states
                 */
                for (IContent child : _children)
                {
                    if (child instanceof IPlayableContent)
                    {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
            default:
                break;
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public View getView()
    {
        return this;
    }

    /**
     * With no children this returns false and changes nothing. That happens, for example, when
     * SlideshowAnimator sets a layer type before the children exist.
     */
    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = false;
        for (IContent child : _children)
        {
            result |= ((IOverlayView) child).setLayerType(layerType);
        }
        return result; //true if any child returned true
    }

    /**
     * The result is the sum of the children's estimates, so it is 0 before the children are built.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        int memoryEstimate = 0;
        for (IContent overlay : _children)
        {
            memoryEstimate += overlay.getMemoryEstimate(state);
        }
        return memoryEstimate;
    }

    /**
     * With onlyIfStale true the update always runs; otherwise it runs only when the factor
     * changes. So setting 1.5 twice with false updates once, and the second call keeps the old
     * anchor and viewport.
     */
    @Override
    public void setScalingFactor(float anchorScalingFactor, float toScalingFactor, Rect childViewport, boolean onlyIfStale)
    {
        if (onlyIfStale || toScalingFactor != _scalingFactor)
        {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = childViewport;
            _scalingFactor = toScalingFactor;
            int childCount = getChildCount();
            // This walks the Android children rather than _children, so only views that implement
            // IScalableContent are updated.
            for (int i = 0; i < childCount; i++)
            {
                View androidChild = getChildAt(i);
                if (androidChild instanceof IScalableContent)
                {
                    ((IScalableContent) androidChild).setScalingFactor(anchorScalingFactor, toScalingFactor, childViewport, onlyIfStale);
                }
            }
            requestLayout();
        }
    }

    @Override
    public void setViewportWhenScaled(Rect childViewport, boolean onlyIfStale)
    {
        // Unlike setScalingFactor, this always stores the viewport and relayouts, whatever
        // onlyIfStale is.
        _childViewport = childViewport;
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View androidChild = getChildAt(i);
            if (androidChild instanceof IScalableContent)
            {
                ((IScalableContent) androidChild).setViewportWhenScaled(_childViewport, onlyIfStale);
            }
        }
        requestLayout();
    }

    /*
     * @see android.view.ViewGroup#addView(android.view.View, int, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params)
    {
        if (child instanceof IScalableContent)
        {
            /*
             * Force the child to make its own layout params scale-sized
             */
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }
        super.addView(child, index, params);
    }

    /*
     * @see android.view.View#onMeasure(int, int)
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Each child is measured EXACTLY at its unscaled params size times the factor, e.g. 100x50
        // at 1.5 gives 150x75.
        for (IContent child : _children)
        {
            View view = child.getView();
            /*
             * Find out how big we want it
             */
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            /*
             * Measure according to our preference
             */
            view.measure(MeasureSpec.makeMeasureSpec(Math.round(layoutParams.width * _scalingFactor), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(layoutParams.height * _scalingFactor), MeasureSpec.EXACTLY));
        }
        // This view's own size comes from the parent overlay's bounds, not from its children, e.g.
        // a 400x300 parent at 0.5 measures 200x150.
        Rect orientedParentRect = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        int widthSize = Math.round(orientedParentRect.width()*_scalingFactor);
        int heightSize = Math.round(orientedParentRect.height()*_scalingFactor);
        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        for (IContent child : _children)
        {
            View view = child.getView();
            // GONE children keep their old position and are not laid out again.
            if (view.getVisibility() == View.GONE)
            {
                continue;
            }
            ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // Children whose params are not RelativeLayout.LayoutParams are measured but never
            // positioned.
            if (layoutParams instanceof RelativeLayout.LayoutParams)
            {
                RelativeLayout.LayoutParams childLayout = (RelativeLayout.LayoutParams) layoutParams;
                // Each edge is scaled from the unscaled margins and size. Margin 10 and width 100
                // at factor 1.5 give left 15 and right round(110 * 1.5) = 165.
                int childLeft = Math.round(childLayout.leftMargin * _scalingFactor);
                int childTop = Math.round(childLayout.topMargin * _scalingFactor);
                int childRight = Math.round((childLayout.leftMargin + childLayout.width) * _scalingFactor);
                int childBottom = Math.round((childLayout.topMargin + childLayout.height) * _scalingFactor);
                view.layout(childLeft, childTop,
                        childRight,
                        childBottom);
            }
        }
    }

    /**
     * Sets alpha back to 1, which undoes a fade-out that SlideshowAnimator left at 0.
     */
    void resetToInitialState(){
        /*
         * Opacity backstop
         */
        setAlpha(1);
    }
}
