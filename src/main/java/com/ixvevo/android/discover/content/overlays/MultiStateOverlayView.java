/*
 * Shows one of several stacked state views at a time and moves between them with cross-fades,
 * driven by actions from the binding service, by match bindings, by swipes and by a slideshow task
 * that re-posts itself. Actions and matches are moved onto the UI thread. There changeState ends
 * any running fade through endTransition, starts a SlideshowAnimator and dispatches the new state
 * name on the property-change signal. _currentStateIndex and _isHidden are read by nextStateIndex,
 * isAtEnd, the lifecycle overrides and the slideshow task. onExitFar stores the shown state's name
 * in the data store, and the constructor reads it back the next time the overlay is built.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.View;
import android.widget.FrameLayout;

import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayStartTracker;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.IScalableContent;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.binding.IBindableOverlayView;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.ChangeStateOverlayAction;
import com.ixvevo.android.discover.foliomodel.MatchOverlayBinding;
import com.ixvevo.android.discover.foliomodel.MultiStateOverlay;
import com.ixvevo.android.discover.foliomodel.NextStateOverlayAction;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.PauseOverlayAction;
import com.ixvevo.android.discover.foliomodel.PlaySlideshowOverlayAction;
import com.ixvevo.android.discover.foliomodel.ResetOverlayAction;
import com.ixvevo.android.discover.foliomodel.StopOverlayAction;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A multi-state overlay: one StateView per state, stacked, with only the active state shown.
 * Actions change the state with a cross-fade, or play the states as a slideshow. Every change is
 * told to the bindings as the "state" property, and the state is kept through the data store.
 * All state work runs on the UI thread.
 */
public class MultiStateOverlayView extends FrameLayout implements IBindableOverlayView, IOverlayActionTarget,
        ITrackableOverlay, IScalableContent, HasOnGestureListener, HasOnDoubleTapListener
{
    /**
     * Name of the property that match bindings compare against a state id.
     */
    static final String STATE_PROPERTY = "state";

    /**
     * Builds the task that plays the states as a slideshow.
     */
    static class PlaySlideshowTaskFactory
    {
        /**
         * Takes the view because PlaySlideshowTask is an inner class that reads and clears the
         * view's slideshow fields.
         */
        Runnable create(MultiStateOverlayView view, PlaySlideshowOverlayAction action)
        {
            return view.new PlaySlideshowTask(action);
        }
    }

    private final Article _article;
    private final MultiStateOverlay _overlay;
    private final IOverlayDataStore _dataStore;
    private final PlaySlideshowTaskFactory _playSlideshowTaskFactory;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final OverlayTracker _tracker;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Carries the "state" property to bindings; dispatchStateChange sends nothing while no state
     * is shown.
     */
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final List<StateView> _stateViews = new ArrayList<>();
    /**
     * Target of a reset. It is 0 when the overlay names no default state or names an id that no
     * state view has.
     */
    private final int _defaultStateIndex;
    /**
     * The same lock object is handed to every SlideshowAnimator this view creates, so successive
     * fades share it.
     */
    private final Object _animationLock = new Object();
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Index into _stateViews of the shown state, or of the state to reveal first while hidden.
     * With no states it stays 0 and is never read, because _isHidden is then true.
     */
    private int _currentStateIndex;
    /**
     * True while no state is shown: hiddenUntilTriggered before the first action.
     */
    private boolean _isHidden;
    /**
     * Non-null only while a fade runs; endTransition clears it.
     */
    private SlideshowAnimator _animator = null;
    /**
     * The state losing the active role in the running fade, or null when the fade reveals a hidden
     * overlay.
     */
    private StateView _fadingOutState = null;
    /**
     * Told done or cancel by endTransition. changeState sets it, and it may be null.
     */
    private IOverlayActionTarget.ExecutionDelegate _transitionDelegate = null;
    /**
     * Non-null while a slideshow plays. A posted task that no longer matches this field returns
     * without doing anything.
     */
    private Runnable _slideshowTask = null;
    /**
     * Paired with _slideshowTask: set together, and cleared together when the slideshow completes
     * or is stopped.
     */
    private IOverlayActionTarget.ExecutionDelegate _slideshowDelegate = null;
    /**
     * Set in onDown and read in onUp to measure the swipe.
     */
    private float _downX;
    private float _downY;

    private final Runnable _stateChangeDispatcher = new Runnable()
    {
        @Override
        public void run()
        {
            dispatchStateChange();
        }
    };

    MultiStateOverlayView(Article article, MultiStateOverlay overlay, IOverlayDataStore dataStore, Context context,
            Orientation orientation, OverlayFactory overlayFactory, ActivityLifecycleService activityLifecycleService,
            PlaySlideshowTaskFactory playSlideshowTaskFactory, SignalFactory signalFactory, ThreadUtils threadUtils,
            OverlayBindingActionService bindingService)
    {
        super(context);
        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _playSlideshowTaskFactory = playSlideshowTaskFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        // One tracker is shared by this view and every state view, since it is passed to
        // createStateView below.
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.SLIDESHOW);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (overlay.contentDescriptionForAutomation != null)
        {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // The states map keeps the folio's order, which is the order NextState steps through.
        for (MultiStateOverlay.State state : overlay.states.values())
        {
            StateView stateView = overlayFactory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _stateViews.add(stateView);
            addView(stateView);
        }

        // With states a, b, c and default b this gives 1. An unknown default id makes indexOfState
        // return -1, which max turns into 0.
        _defaultStateIndex = overlay.defaultState == null ? 0 : Math.max(0, indexOfState(overlay.defaultState.id));

        // A state kept from an earlier visit wins over the default, and shows even when the
        // overlay is hidden until triggered.
        Object storedState = dataStore.retrieveDataForOverlay(overlay);
        // A stored value that is not a String, or a name no state has, gives -1, so the default
        // state is used.
        int storedIndex = storedState instanceof String ? indexOfState((String) storedState) : -1;
        _currentStateIndex = storedIndex != -1 ? storedIndex : _defaultStateIndex;
        // Example: nothing stored and hiddenUntilTriggered set leaves the overlay hidden with
        // every state blocked. An empty state list is always hidden, which keeps every !_isHidden
        // guard from indexing an empty list.
        _isHidden = _stateViews.isEmpty() || (storedIndex == -1 && overlay.hiddenUntilTriggered);

        // Inactive states are blocked by this view; SlideshowAnimator moves the blocker on each
        // change.
        for (int i = 0; i < _stateViews.size(); i++)
        {
            // While hidden even the current state is blocked. changeState later reveals it.
            if (_isHidden || i != _currentStateIndex)
            {
                _stateViews.get(i).getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }

        // Every lifecycle event reaches every state, but only the active state is focused.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory)
        {
            @Override
            public void onInView()
            {
                super.onInView();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onInView();
                }
                // Counted on every entry into view, not only the first.
                _tracker.trackView();
                // Posted, so the overlays that come into view with this one have registered their
                // bindings by the time the state is told.
                _threadUtils.postOnUiThread(_stateChangeDispatcher, 0, true);
                // Sent at once, so bindings hear ENTERVIEW before the posted state change runs.
                dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
            }

            @Override
            public void onNear(int priority, WindowLocation location)
            {
                super.onNear(priority, location);
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onNear(priority, location);
                }
            }

            @Override
            public void onFar(int priority, WindowLocation location)
            {
                super.onFar(priority, location);
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onFar(priority, location);
                }
            }

            @Override
            public void onOutside()
            {
                super.onOutside();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar()
            {
                // Stops playback and cancels the fade first, so their delegates hear cancel and
                // the name stored below is the final state.
                stopSlideshow();
                endTransition(true);
                // Storing null while hidden means the next construction finds no String and falls
                // back to the default and hidden rules.
                _dataStore.storeDataForOverlay(_overlay, _isHidden ? null : _stateViews.get(_currentStateIndex).getName());
                super.onExitFar();
                for (StateView stateView : _stateViews)
                {
                    stateView.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus()
            {
                super.onFocus();
                // While hidden no state takes the active role; the first changeState gives it.
                if (!_isHidden)
                {
                    _stateViews.get(_currentStateIndex).onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
                }
            }

            @Override
            public void onUnfocus()
            {
                super.onUnfocus();
                // Losing focus cancels a playing slideshow's delegate. The shown state then drops
                // to NONE.
                stopSlideshow();
                if (!_isHidden)
                {
                    _stateViews.get(_currentStateIndex).onStateTransitionBegin(StateView.ActiveStateChange.NONE);
                }
                _tracker.trackStop();
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState()
            {
                // Each state holds back its own children until they are ready.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // Minimum movement, in pixels, along the swipe axis before onUp treats the gesture as a
        // swipe.
        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        _gestureListener = new OnGestureListener.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                _downX = e.getX();
                _downY = e.getY();
                return true;
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D direction)
            {
                // A swipe along the overlay's swipe axis belongs to the overlay, not the page.
                if (swipeDistance(direction.x, direction.y) == 0)
                {
                    // Movement across the axis, or any movement when swiping is off, is not
                    // claimed, so the page can take it.
                    return null;
                }
                ScrollDescriptor descriptor = new ScrollDescriptor();
                // Claims the whole movement.
                descriptor.consumed = new Vector2D(direction);
                return descriptor;
            }

            @Override
            public Vector2D doScroll(Vector2D distanceX, Vector2D distanceY, ScrollDescriptor descriptor)
            {
                return new Vector2D(distanceX.x, distanceY.y);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
            {
                // The fling that ends a swipe must not page the folio either.
                return swipeDistance(velocityX, velocityY) != 0;
            }

            @Override
            public boolean onUp(MotionEvent e)
            {
                // Example: HORIZONTAL, down at x=100, up at x=40 with little vertical motion gives
                // -60. With a slop of 16 that is a swipe, and distance < 0 steps forward.
                // HORIZONTAL_REVERSE turns the same motion into +60 and steps backward.
                final float distance = swipeDistance(e.getX() - _downX, e.getY() - _downY);
                if (Math.abs(distance) > touchSlop)
                {
                    // Swiping towards the start (left or up) moves to the next state.
                    _tracker.trackStart(false);
                    // Without circularViewEnabled, a swipe past the last or first state gives -1
                    // and changeState does nothing. trackStart gets false because a swipe is never
                    // an enter-view event.
                    changeState(nextStateIndex(distance < 0, _overlay.circularViewEnabled), _overlay.stateTransitionDuration, null);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e)
            {
                // Taps only become events for bindings; this view does not change state on them.
                dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e)
            {
                dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
                return false;
            }
        };
    }

    /**
     * The part of a movement along the swipe axis, signed so that a reverse behaviour flips it;
     * 0 for a movement across the axis or when swiping is off.
     */
    private float swipeDistance(float dx, float dy)
    {
        // A tie (|dx| == |dy|) counts as vertical; for example dx=5, dy=5 under VERTICAL returns
        // 5.
        boolean isHorizontal = Math.abs(dx) > Math.abs(dy);
        switch (_overlay.swipeBehavior)
        {
            case HORIZONTAL:
                return isHorizontal ? dx : 0;
            case HORIZONTAL_REVERSE:
                return isHorizontal ? -dx : 0;
            case VERTICAL:
                return isHorizontal ? 0 : dy;
            case VERTICAL_REVERSE:
                return isHorizontal ? 0 : -dy;
            default:
                // Any other swipe behaviour gives 0, which turns off swipe scrolling, flings and
                // state changes alike.
                return 0;
        }
    }

    /**
     * Linear search by state name. The first match wins, and -1 means no state has that name.
     */
    private int indexOfState(String stateId)
    {
        for (int i = 0; i < _stateViews.size(); i++)
        {
            if (_stateViews.get(i).getName().equals(stateId))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * The state after the current one, or -1 at the end without wrapping. While hidden, the
     * current state is the next one to show.
     */
    private int nextStateIndex(boolean isForward, boolean wrap)
    {
        int count = _stateViews.size();
        if (count == 0)
        {
            return -1;
        }
        // The first step from hidden reveals the current state whatever the direction, so no state
        // is skipped.
        if (_isHidden)
        {
            return _currentStateIndex;
        }
        // Example with 3 states: forward from 2 gives 3, which wraps to (3+3)%3=0. Backward from 0
        // gives -1, which wraps to (-1+3)%3=2. Without wrap both give -1.
        int next = _currentStateIndex + (isForward ? 1 : -1);
        if (next < 0 || next >= count)
        {
            next = wrap ? (next + count) % count : -1;
        }
        return next;
    }

    private boolean isAtEnd(boolean isForward)
    {
        // A hidden overlay is never at an end, so revealing it does not count as a finished
        // slideshow pass. With 3 states the forward end is index 2 and the backward end is index
        // 0.
        return !_isHidden && _currentStateIndex == (isForward ? _stateViews.size() - 1 : 0);
    }

    /**
     * Cross-fades to the state at index. The delegate is told when the fade is done, or that it
     * was cancelled by a later change. An unknown or unchanged state is done at once.
     */
    private void changeState(int index, int duration, IOverlayActionTarget.ExecutionDelegate delegate)
    {
        // -1 comes from an unknown state id or from the end without wrap. Re-selecting the shown
        // state skips the fade and the dispatch, but a hidden overlay does go on to reveal its
        // current state.
        if (index < 0 || (index == _currentStateIndex && !_isHidden))
        {
            if (delegate != null)
            {
                delegate.done();
            }
            return;
        }
        // Cancelling first lets the previous delegate hear cancel and the previous fading state
        // drop its role before the fields below are overwritten.
        endTransition(true);

        StateView fadeOutState = _isHidden ? null : _stateViews.get(_currentStateIndex);
        StateView fadeInState = _stateViews.get(index);
        DpsLog.d(DpsLogCategory.MSO, "MSO %s changing state to %s", _overlay.id, fadeInState.getName());
        _currentStateIndex = index;
        _isHidden = false;

        // An unfocused overlay only animates. onFocus later makes the then-current state active.
        if (_lifecycleDelegate.isFocused())
        {
            if (fadeOutState != null)
            {
                fadeOutState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_INACTIVE);
            }
            fadeInState.onStateTransitionBegin(StateView.ActiveStateChange.BECOME_ACTIVE);
        }
        _fadingOutState = fadeOutState;
        _transitionDelegate = delegate;
        _animator = new SlideshowAnimator(this, fadeInState, fadeOutState, duration, _signalFactory, _animationLock);
        _animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>()
        {
            @Override
            public void onDispatch(StateView value)
            {
                // A completed fade reports done; a fade replaced or stopped is ended through
                // endTransition(true) instead.
                endTransition(false);
            }
        });
        // Bindings hear the new state when the fade starts, not when it finishes.
        dispatchStateChange();
        _animator.start();
    }

    /**
     * Ends the running fade, if any: the state faded out loses focus, and the delegate hears
     * whether the fade completed or was cancelled.
     */
    private void endTransition(boolean isCanceled)
    {
        // No running fade: nothing to cancel and no delegate to tell.
        if (_animator == null)
        {
            return;
        }
        if (isCanceled)
        {
            _animator.cancel();
        }
        // All fields are cleared before the delegate is called, so a change started from the
        // delegate's callback finds no running fade.
        _animator = null;
        if (_fadingOutState != null && _lifecycleDelegate.isFocused())
        {
            _fadingOutState.onStateTransitionBegin(StateView.ActiveStateChange.NONE);
        }
        _fadingOutState = null;
        IOverlayActionTarget.ExecutionDelegate delegate = _transitionDelegate;
        _transitionDelegate = null;
        if (delegate != null)
        {
            if (isCanceled)
            {
                delegate.cancel();
            }
            else
            {
                delegate.done();
            }
        }
    }

    private void dispatchStateChange()
    {
        // Hidden: nothing is sent, so the dispatch posted by onInView does nothing until a state
        // is shown.
        if (!_isHidden)
        {
            IBindableOverlayView.PropertyChange change = new IBindableOverlayView.PropertyChange();
            change.view = this;
            change.name = STATE_PROPERTY;
            change.value = _stateViews.get(_currentStateIndex).getName();
            _propertyChangeSignal.dispatch(change);
        }
    }

    private void dispatchEvent(OnEventOverlayBinding.Type eventType)
    {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    private void playSlideshow(PlaySlideshowOverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate)
    {
        // A second play while playing first cancels the old delegate. A toggle play then completes
        // its own delegate and leaves playback stopped. A non-toggle play restarts from the
        // current state with the new settings.
        if (_slideshowTask != null)
        {
            stopSlideshow();
            if (action.toggle)
            {
                delegate.done();
                return;
            }
        }
        _slideshowTask = _playSlideshowTaskFactory.create(this, action);
        _slideshowDelegate = delegate;
        // The shown state stays for one delay before the first step; a hidden overlay shows at once.
        _threadUtils.postOnUiThread(_slideshowTask, _isHidden ? 0 : action.delayInMs, true);
    }

    /**
     * Stops a playing slideshow where it is; its delegate hears it was cancelled.
     */
    private void stopSlideshow()
    {
        if (_slideshowTask != null)
        {
            // Removes the pending step. The running task also checks _slideshowTask, so clearing
            // the field stops the chain.
            _threadUtils.removeUiThreadRunnable(_slideshowTask);
            _slideshowTask = null;
            _tracker.trackStop();
            _slideshowDelegate.cancel();
            _slideshowDelegate = null;
        }
    }

    private void reset()
    {
        // Playback and the fade are stopped before each state's content is reset. The caller then
        // jumps to the default state.
        stopSlideshow();
        endTransition(true);
        for (StateView stateView : _stateViews)
        {
            stateView.resetToInitialState();
        }
    }

    /**
     * One step of a playing slideshow; it posts the next step until the slideshow ends. It ends
     * at the last state with stopAtEnd, and otherwise wraps until loopCount passes (if above 0)
     * have been played.
     */
    private class PlaySlideshowTask implements Runnable
    {
        private final PlaySlideshowOverlayAction _action;
        private int _passesPlayed = 0;

        PlaySlideshowTask(PlaySlideshowOverlayAction action)
        {
            _action = action;
        }

        @Override
        public void run()
        {
            // A stopped or replaced slideshow's task ends here without touching the state.
            if (_slideshowTask != this)
            {
                return;
            }
            final boolean isForward = !_action.reverseDirection;
            // The action's duration is used when above 0, otherwise the overlay's.
            final int duration = _action.stateTransitionDurationInMs > 0 ? _action.stateTransitionDurationInMs : _overlay.stateTransitionDuration;
            if (isAtEnd(isForward))
            {
                // A pass is counted when a step starts from the end state, that is when it wraps.
                _passesPlayed++;
            }
            changeState(nextStateIndex(isForward, true), duration, null);

            // Trace with 3 states, forward, loopCount 2, starting visible at 0. Steps go to 1 and
            // then 2 (at the end, 0+1<2, continue). Next they go to 0 (pass 1 counted), then 1,
            // then 2, where 1+1>=2 ends it. With loopCount 0 and no stopAtEnd it never ends by
            // itself. stopAtEnd ends at the first arrival on the end state.
            if (isAtEnd(isForward) && (_action.stopAtEnd || (_action.loopCount > 0 && _passesPlayed + 1 >= _action.loopCount)))
            {
                _slideshowTask = null;
                _tracker.trackStop();
                // A finished slideshow reports done; only stopSlideshow reports cancel.
                _slideshowDelegate.done();
                _slideshowDelegate = null;
            }
            else
            {
                // The next step waits for the fade's duration plus delayInMs.
                _threadUtils.postOnUiThread(this, _action.delayInMs + duration, true);
            }
        }
    }

    @Override
    public void executeAction(final OverlayAction action, final IOverlayActionTarget.ExecutionDelegate delegate, final OnEventOverlayBinding.Type eventType)
    {
        // Actions arrive on the binding service's threads; the states change on the UI thread.
        _threadUtils.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (action instanceof ChangeStateOverlayAction)
                {
                    // trackStart gets true only when the action came from an ENTERVIEW event.
                    _tracker.trackStart(eventType == OnEventOverlayBinding.Type.ENTERVIEW);
                    changeState(indexOfState(((ChangeStateOverlayAction) action).state), _overlay.stateTransitionDuration, delegate);
                }
                else if (action instanceof NextStateOverlayAction)
                {
                    NextStateOverlayAction nextState = (NextStateOverlayAction) action;
                    _tracker.trackStart(eventType == OnEventOverlayBinding.Type.ENTERVIEW);
                    // It wraps only when the overlay is circular and the action does not ask to
                    // stop at the end. At the end without wrap the index is -1 and the delegate is
                    // told done at once.
                    changeState(nextStateIndex(nextState.isForwardDirection, _overlay.circularViewEnabled && !nextState.stopAtEnd),
                            _overlay.stateTransitionDuration, delegate);
                }
                else if (action instanceof PlaySlideshowOverlayAction)
                {
                    playSlideshow((PlaySlideshowOverlayAction) action, delegate);
                    // A toggle that stopped playback leaves no task, so no start is tracked.
                    if (_slideshowTask != null)
                    {
                        _tracker.trackStart(eventType == OnEventOverlayBinding.Type.ENTERVIEW);
                    }
                }
                else if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction)
                {
                    // Stop and Pause are treated the same: playback halts on the shown state.
                    stopSlideshow();
                    delegate.done();
                }
                else if (action instanceof ResetOverlayAction)
                {
                    reset();
                    // Duration 0 jumps without a fade. Reset does not re-hide the overlay, so a
                    // hidden overlay shows its default state afterwards.
                    changeState(_defaultStateIndex, 0, delegate);
                }
                else
                {
                    DpsLog.d(DpsLogCategory.MSO, "MSO %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
                    // Unsupported actions still complete their delegate rather than leaving it
                    // open.
                    delegate.done();
                }
            }
        });
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isMatched)
    {
        // A binding that sets the state moves this overlay to the state it names.
        final String stateId = isMatched ? binding.valueToSetIfMatch : binding.valueToSetIfNoMatch;
        // Only bindings that set the "state" property with a non-null value act here. For example,
        // a matched binding with valueToSetIfMatch "b" moves to state b, while an unknown name
        // gives -1 and no change.
        if (STATE_PROPERTY.equals(binding.attributeToSet) && stateId != null)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Unlike actions, a match has no delegate and starts no tracking.
                    changeState(indexOfState(stateId), _overlay.stateTransitionDuration, null);
                }
            });
        }
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal()
    {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal()
    {
        return _eventSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService)
    {
        // Each state registers its own children; this view passes the service through.
        for (StateView stateView : _stateViews)
        {
            stateView.registerChildrenForBinding(bindingService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService)
    {
        for (StateView stateView : _stateViews)
        {
            stateView.unregisterChildrenForBinding(bindingService);
        }
    }

    @Override
    public void setScalingFactor(float anchorScalingFactor, float toScalingFactor, Rect childViewport, boolean onlyIfStale)
    {
        // Every state is scaled, including blocked ones, so any state can be shown without
        // rescaling.
        for (StateView stateView : _stateViews)
        {
            stateView.setScalingFactor(anchorScalingFactor, toScalingFactor, childViewport, onlyIfStale);
        }
    }

    @Override
    public void setViewportWhenScaled(Rect childViewport, boolean onlyIfStale)
    {
        for (StateView stateView : _stateViews)
        {
            stateView.setViewportWhenScaled(childViewport, onlyIfStale);
        }
    }

    @Override
    public OnGestureListener getOnGestureListener()
    {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
    {
        // The same listener handles double taps, which is how onDoubleTap above is reached.
        return _gestureListener;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate()
    {
        return _lifecycleDelegate;
    }

    @Override
    public View getView()
    {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType)
    {
        boolean result = false;
        for (StateView stateView : _stateViews)
        {
            // |= does not short-circuit, so every state gets the layer type. The result is true if
            // any state reported true.
            result |= stateView.setLayerType(layerType);
        }
        return result;
    }

    /**
     * All states load their children, so all of them count.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state)
    {
        // The sum over all states, shown or not; two states of 3 and 5 give 8.
        int memoryEstimate = 0;
        for (StateView stateView : _stateViews)
        {
            memoryEstimate += stateView.getMemoryEstimate(state);
        }
        return memoryEstimate;
    }

    @Override
    public OverlayTracker getTracker()
    {
        return _tracker;
    }

    @Override
    public MultiStateOverlay getData()
    {
        return _overlay;
    }

    @Override
    public Article getArticle()
    {
        return _article;
    }
}
