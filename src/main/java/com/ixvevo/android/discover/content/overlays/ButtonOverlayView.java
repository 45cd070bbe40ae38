/*
 * Shows an image button overlay with a normal and a pressed bitmap chosen by orientation, and
 * turns taps into CLICK events on the event signal. The lifecycle delegate drives memory: near or
 * in view starts async rendering of both states, while far, outside or exit-far cancels rendering
 * and releases the bitmaps. Touch reaches the view only through the gesture listener it hands out,
 * since onTouchEvent always returns false. Pressed state is shared by gestures, match bindings,
 * the overlay data store and focus handling. The StateListDrawable is built only once every
 * existing asset has a bitmap, and then the ready state becomes FULL.
 */
package com.ixvevo.android.discover.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.ixvevo.android.discover.analytics.overlays.ITrackableOverlay;
import com.ixvevo.android.discover.analytics.overlays.OverlayStartTracker;
import com.ixvevo.android.discover.analytics.overlays.OverlayTracker;
import com.ixvevo.android.discover.content.AbstractRenderer;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.binding.IBindableOverlayView;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Asset;
import com.ixvevo.android.discover.foliomodel.ButtonOverlay;
import com.ixvevo.android.discover.foliomodel.IOverlayBinding;
import com.ixvevo.android.discover.foliomodel.MatchOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener, ITrackableOverlay, IContent,
        IBindableOverlayView, HasOnDoubleTapListener, HasOnGestureListener {
    private final OverlayBindingActionService _bindingService;
    private final RendererFactory _rendererFactory;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final Article _article;
    private final ButtonOverlay _overlay;
    private Orientation _orientation;
    /**
     * True when any binding is a MatchOverlayBinding; then lifting the finger leaves the pressed
     * look alone, so the match result keeps control of it.
     */
    private final boolean _hasMatchBinding;
    private final Asset _upStateAsset;
    private final Asset _downStateAsset;
    private final OverlayTracker _tracker;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;

    private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
    /**
     * Pressed state captured at onDown. Scroll, scale and double tap put it back, and tracking
     * starts and stops only for touches on a button that was not already pressed.
     */
    private boolean _isPressedBeforeOnDown = false;
    private AbstractRenderer _upStateRenderer = null;
    /**
     * Stays non-null from the start of rendering until unloadAssets cancels it, so loadAssets
     * never starts a second render for the same state.
     */
    private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
    private RefCountedBitmap _upStateBitmap = null;
    private AbstractRenderer _downStateRenderer = null;
    private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
    private RefCountedBitmap _downStateBitmap = null;
    /**
     * Set when both bitmaps arrive while the view has no handler; onAttachedToWindow consumes it
     * once with compareAndSet.
     */
    private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);
    private ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Sum of the estimated bitmap sizes of both state assets, fixed at construction.
     */
    private final int _memoryEstimate;
    /**
     * Mirror of the last value passed to setPressed, read back after a focus change.
     */
    private boolean _pressed;
    /**
     * Set by long press, scroll, scale, double tap or a CLICK already sent; while true, onUp sends
     * no CLICK.
     */
    private boolean _gestureHandled;

    /**
     * Takes its initial pressed state from restoreDataStore and writes it back there when the
     * delegate exits far.
     */
    ButtonOverlayView(Article article, ButtonOverlay overlay, IOverlayDataStore restoreDataStore, Context context,
            Orientation orientation, OverlayBindingActionService bindingService,
            RendererFactory rendererFactory, final SignalFactory signalFactory, ThreadUtils threadUtils, BitmapUtils bitmapUtils) {
        super(context);
        _bindingService = bindingService;
        _rendererFactory = rendererFactory;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);
        _propertyChangeSignal = _signalFactory.createSignal();
        _eventSignal = _signalFactory.createSignal();

        _article = article;
        _overlay = overlay;
        _orientation = orientation;

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        boolean hasMatchBinding = false;
        if (_overlay.bindings != null) {
            for (IOverlayBinding binding : _overlay.bindings) {
                if (binding instanceof MatchOverlayBinding) {
                    hasMatchBinding = true;
                    break;
                }
            }
        }
        _hasMatchBinding = hasMatchBinding;

        setBackgroundColor(Color.TRANSPARENT);
        setScaleType(ScaleType.FIT_XY);
        setPadding(0, 0, 0, 0);

        initializeGestureDetector();

        // Any orientation other than LANDSCAPE uses the portrait assets. A null asset gets no
        // renderer and counts as loaded.
        if (_orientation == Orientation.LANDSCAPE) {
            _upStateAsset = overlay.landscapeNormalAsset;
            _downStateAsset = overlay.landscapeDownAsset;
        } else {
            _upStateAsset = overlay.portraitNormalAsset;
            _downStateAsset = overlay.portraitDownAsset;
        }

        if (_upStateAsset != null) {
            _upStateRenderer = _rendererFactory.rendererForAsset(article, _upStateAsset);
        }

        if (_downStateAsset != null) {
            _downStateRenderer = _rendererFactory.rendererForAsset(article, _downStateAsset);
        }

        restoreFromDataStore(restoreDataStore);

        // Loading happens after super on near and in view. Unloading happens before super on far,
        // outside and exit-far, so the ready state drops to NONE before the delegate moves on.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onNear(int lifecycleGeneration, WindowLocation newWindowLocation) {
                super.onNear(lifecycleGeneration, newWindowLocation);
                loadAssets();
            }

            @Override
            public void onInView() {
                super.onInView();
                loadAssets();

                _tracker.trackView();
            }

            @Override
            public void onFar(int lifecycleGeneration, WindowLocation nextWindowLocation) {
                unloadAssets();
                super.onFar(lifecycleGeneration, nextWindowLocation);
            }

            @Override
            public void onOutside() {
                unloadAssets();
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                unloadAssets();
                // Runs after unloadAssets, which leaves the pressed state untouched, so the saved
                // value is the one the user last saw.
                storeIntoDataStore(restoreDataStore);

                super.onExitFar();
            }
        };

        restoreFromDataStore(restoreDataStore);

        int memoryEstimate = 0;
        // A missing asset adds 0. For example, with only an up asset, the estimate equals that
        // asset's size alone.
        memoryEstimate += _upStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width, _upStateAsset.size.height);
        memoryEstimate += _downStateAsset == null ? 0 : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width, _downStateAsset.size.height);
        _memoryEstimate = memoryEstimate;
    }

    private void initializeGestureDetector() {
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");

                // Remembers whether the button was already pressed, such as a selected match, so a
                // cancelled gesture can restore it exactly.
                _isPressedBeforeOnDown = isPressed();
                _gestureHandled = false;
                setPressed(true);
                // Tracking starts only on a real press, not on a button that already showed
                // pressed.
                if(!_isPressedBeforeOnDown) {
                    _tracker.trackStart(false);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
                _gestureHandled = true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");

                // With a match binding, the pressed look stays until handleMatch changes it.
                if (!_hasMatchBinding) {
                    setPressed(false);
                }

                // A plain tap that nothing else claimed sends exactly one CLICK per touch, because
                // the flag is then set.
                if (!_gestureHandled) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    _gestureHandled = true;
                }

                if(!_isPressedBeforeOnDown) {
                    _tracker.trackStop();
                }

                return false;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
                if (!_hasMatchBinding) {
                    setPressed(false);
                }
                return true;
            }

            @Override
            public void onCancel() {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
            }

            @Override
            public ScrollDescriptor canScroll(Vector2D deltaScroll) {
                // Scrolling cancels the press: the earlier look comes back and the flag blocks the
                // CLICK. It returns null, so no scroll is offered from here.
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return null;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
                setPressed(_isPressedBeforeOnDown);
                _gestureHandled = true;
                return true;
            }
        };
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // A pinch cancels the press in the same way. Returning false leaves the scale gesture
        // unconsumed.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    /**
     * If both bitmaps are already held, it only reports FULL. Otherwise it refreshes each
     * renderer's priority on every call, even while a render is already running.
     */
    private void loadAssets() {
        if (allBitmapsAreLoaded()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        } else {
            if (_upStateRenderer != null) {
                _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_upStateFuture == null) {
                    _upStateFuture = startRendering(_upStateRenderer);
                }
            }

            if (_downStateRenderer != null) {
                _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
                if (_downStateFuture == null) {
                    _downStateFuture = startRendering(_downStateRenderer);
                }
            }
        }
    }

    /**
     * The callback keeps the result only while the lifecycle is at NEAR or later by enum order. A
     * bitmap that arrives earlier is released straight away so it is not leaked.
     */
    private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
        return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
            @Override
            public void onSuccess(RefCountedBitmap result) {
                if (_lifecycleDelegate.getLifecycleState().ordinal() < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
                    result.release();
                } else {
                    // Identity comparison assigns the result to the state whose renderer produced
                    // it.
                    if (renderer == _downStateRenderer) {
                        _downStateBitmap = result;
                    } else if (renderer == _upStateRenderer) {
                        _upStateBitmap = result;
                    }

                    if (allBitmapsAreLoaded()) {
                        // A handler exists only while attached, so post runs updateDrawable on the
                        // UI thread. Otherwise the work waits for attach.
                        if (getHandler() != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    updateDrawable();
                                }
                            });
                        } else {
                            _updateDrawableOnAttach.set(true);
                        }
                    }
                }
            }

            @Override
            public void onFailure(Throwable t) {
                // Cancellations come from unloadAssets and are expected, so they are not logged.
                if (!(t instanceof CancellationException)) {
                    DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (_updateDrawableOnAttach.compareAndSet(true, false)) {
            updateDrawable();
        }
    }

    /**
     * A state with no asset counts as loaded. For example, no down asset plus a loaded up bitmap
     * gives true.
     */
    private boolean allBitmapsAreLoaded() {
        return ((_downStateAsset == null || _downStateBitmap != null)
                && (_upStateAsset == null || _upStateBitmap != null));
    }

    private void updateDrawable() {
        // The pressed entry is added first because StateListDrawable picks the first matching
        // state. The empty state set matches anything and acts as the fallback.
        StateListDrawable drawable = new StateListDrawable();
        if (_downStateBitmap != null) {
            drawable.addState(new int[]{android.R.attr.state_pressed}, new BitmapDrawable(
                    getContext().getResources(), _downStateBitmap.getBitmap()));
        }
        if (_upStateBitmap != null) {
            drawable.addState(new int[0], new BitmapDrawable(getContext().getResources(),
                    _upStateBitmap.getBitmap()));
        }
        setImageDrawable(drawable);

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
    }

    /**
     * Returning false hands all touches to the outside gesture system through
     * getOnGestureListener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    private void unloadAssets() {
        // The drawable is cleared before the bitmaps are released, so the view never draws a
        // released bitmap.
        setImageDrawable(null);

        if (_downStateFuture != null) {
            _downStateFuture.cancel(true);
            _downStateFuture = null;
        }

        if (_downStateRenderer != null) {
            _downStateRenderer.cancel();
        }

        if (_downStateBitmap != null) {
            _downStateBitmap.release();
            _downStateBitmap = null;
        }

        if (_upStateFuture != null) {
            _upStateFuture.cancel(true);
            _upStateFuture = null;
        }

        if (_upStateRenderer != null) {
            _upStateRenderer.cancel();
        }

        if (_upStateBitmap != null) {
            _upStateBitmap.release();
            _upStateBitmap = null;
        }

        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type changes are declined for this view.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Only IN_VIEW counts the bitmaps. Every other state reports 0.
        switch (state) {
            case IN_VIEW:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public ButtonOverlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    private void storeIntoDataStore(IOverlayDataStore dataStore) {
        dataStore.storeDataForOverlay(getData(), isPressed());
    }

    private void restoreFromDataStore(IOverlayDataStore dataStore) {
        Object data = dataStore.retrieveDataForOverlay(getData());
        // Only a Boolean restores state; null or any other type leaves the current pressed state
        // unchanged.
        if (data instanceof Boolean) {
            setPressed((Boolean) data);
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding binding, boolean isMatched) {
        // Only the "selected" attribute is handled. It is applied through postSetPressed because
        // this may be called off the main thread.
        if (binding.attributeToSet.equals("selected")) {
            postSetPressed(isMatched);
        }
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type eventType) {
        IBindableOverlayView.Event event = new IBindableOverlayView.Event();
        event.type = eventType;
        event.view = this;
        _eventSignal.dispatch(event);
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        // The saved value is put back after super, so a focus change never loses the pressed look.
        boolean pressedState = _pressed;
        super.onWindowFocusChanged(hasWindowFocus);

        // Keep the pressed state across window focus changes.
        setPressed(pressedState);
    }

    @Override
    public void setPressed(boolean pressed) {
        // Every pressed change goes through here, so _pressed always matches the last requested
        // state.
        super.setPressed(pressed);
        _pressed = pressed;
    }

    private void postSetPressed(final boolean pressed) {
        // On the main thread the state is applied at once; from any other thread it is posted to
        // the view.
        if (_threadUtils.isMainThread()) {
            setPressed(pressed);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    setPressed(pressed);
                }
            });
        }
    }
}
