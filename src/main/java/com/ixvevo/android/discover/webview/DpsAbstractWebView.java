/*
 * A WebView base that shows page content inside a folio viewer and decides, for each touch
 * gesture, whether the page or a shared central gesture detector gets it. The constructor injects
 * dependencies and installs settings, script bridges and clients. loadContent then loads the URI
 * with an optional one-shot anchor and subscribes to activity pause and resume, while
 * unloadContent blanks the page and unsubscribes. onTouchEvent accepts touches only after
 * onPageFinished and records the down event; routeEvent then sends each event to the WebView, or
 * in screen coordinates to the central detector, depending on a gesture target that can pass to
 * the WebView mid-gesture. On API 15 an event cache, a counter and a delayed replay hand
 * unanswered gestures to the central detector until setDownReturned reports that the page
 * answered.
 */
package com.ixvevo.android.discover.webview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.IScalableContent;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnDoubleTapListener;
import com.ixvevo.android.discover.folioview.gesture.HasOnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;
import com.ixvevo.android.discover.folioview.gesture.VisibilityOverrider;
import com.ixvevo.android.discover.jsapi.JsApiMediator;
import com.ixvevo.android.discover.jsapi.ReadingApiMediator;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.web.DpsWebChromeClient;
import com.ixvevo.android.discover.web.WebViewUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Subclasses must assign _lifecycleDelegate before calling loadContent, unloadContent or
 * makeVisible. On KitKat and later, onCreateInputConnection needs it as well, because each of
 * these dereferences it.
 */
@SuppressLint("SetJavaScriptEnabled")
public abstract class DpsAbstractWebView extends WebView
  implements IContent, IScalableContent, HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider
{
  /**
   * The detector's DpsHandlingPointer flag is set on each accepted down and cleared on up or
   * cancel; while it is set, onTouchEvent refuses a new down.
   */
  @Inject protected FolioViewGestureDetector _centralGestureDetector;
  @Inject protected FolioViewGestureListener _centralGestureListener;
  @Inject protected SignalFactory _signalFactory;
  @Inject protected BackgroundExecutor _backgroundExecutor;
  @Inject protected NetworkUtils _networkUtils;
  @Inject WebViewUtils _webViewUtils;
 
  // event caching
  private MotionEvent _latestDownEvent;
  /**
   * Copy of the last ACTION_UP. It is replaced on each up and recycled at the next down, unless
   * retrieveLatestUpEventForConsumption took it first.
   */
  private MotionEvent _latestUpEvent;
  /**
   * Raw screen coordinates of the last accepted event, stored just before it is routed.
   */
  private float _latestX;
  private float _latestY;

  /**
   * Tracks the view's horizontal screen position while the central detector owns a gesture, so
   * routeEvent can notice when the view moves back past where it started.
   */
  private final GestureMotionState _gestureMotionState = new GestureMotionState();
  // event caching

  protected DpsWebViewGestureListener _localGestureListener = null;
  protected IContentLifecycle _lifecycleDelegate = null;
  protected boolean _scaleContentToFit = true;
  protected boolean _useTransparentBackground = false;
  protected boolean _userInteractionEnabled = true;

  protected Uri _uri = null;
  /**
   * Fragment for the next load only: loadContent takes it with getAndSet(null), so it is applied
   * once.
   */
  protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);
  protected boolean _hasLoaded = false; // whether a URL has been loaded into the view
  /**
   * Set by onPageFinished and cleared by unloadContent; onTouchEvent refuses every touch while it
   * is false.
   */
  protected boolean _loadCompleted = false;
                                  
  protected final ActivityLifecycleService _activityLifecycleService;

  /**
   * Pause and resume of other activities are ignored; only a FolioActivity is forwarded to the
   * WebView's own onResume or onPause. Both handlers are added in loadContent and removed in
   * unloadContent.
   */
  private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
  {
    @Override
    public void onDispatch(Activity activity)
    {
      if (activity instanceof FolioActivity)
        onResume();
    }
  };
  private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
  {
    @Override
    public void onDispatch(Activity activity)
    {
      if (activity instanceof FolioActivity)
        onPause();
    }
  };
                           
  /**
   * Injection must come first: initViews calls _webViewUtils, which stays null until the
   * application graph has injected this view.
   */
  public DpsAbstractWebView(Context context, String namespace, ActivityLifecycleService activityLifecycleService)
  {
    super(context);
    ((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
   
    _activityLifecycleService = activityLifecycleService;
    initViews(namespace);
    this._localGestureListener = new DpsWebViewGestureListener(this);
  }
                                                  
  @Override
  public InputConnection onCreateInputConnection(EditorInfo outAttrs)
  {
    // While the keyboard is accepting text in a visible view, toggle the layer type to refresh rendering.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
      InputMethodManager imm = (InputMethodManager)this.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null && imm.isAcceptingText()) {
        DpsLog.w(DpsLogCategory.WEBVIEW, "Now toggling hardware acceleration in webview with URI: %s.", _uri);
        // Software first and then hardware, in this order, so the view always ends on a hardware
        // layer.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        this.setLayerType(View.LAYER_TYPE_HARDWARE, null);
      }
    }
    return super.onCreateInputConnection(outAttrs);
  }
  
  /**
   * Takes control of touch event dispatching and decides whether each
   * event goes to the WebView or to the central gesture detector.
   */
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Stays false when the event is refused: interaction is off, the page hasn't finished loading,
    // or the detector already owns a pointer and this is a new down. Every routed event returns
    // true.
    boolean retValue = false;

    // screen location of this view
    int[] webLoc = new int[2];
    getLocationOnScreen(webLoc);

    // 15k hack
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      // Reports the current scroll position as an unchanged scroll before each touch, on API
      // levels above 15.
      this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
    }

    if (_userInteractionEnabled && _loadCompleted)
    {
      int action = event.getActionMasked();
      
      if(_centralGestureDetector.isDpsHandlingPointer() && action == MotionEvent.ACTION_DOWN)
      {
        // DPS already owns the pointer, so the down is refused.
      }
      else
      {
        switch(action)
        {
          case MotionEvent.ACTION_POINTER_DOWN:
            // A second finger always gives the gesture to the WebView, before the second switch
            // and routeEvent see this event.
            setGestureTarget(GestureTarget.WEBVIEW);
            // 15k hack
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
            {
              // On API 15 only, the saved down is cancelled and then sent again, so the WebView
              // restarts its gesture from the first finger before it receives this pointer-down.
              MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
              cancel.setAction(MotionEvent.ACTION_CANCEL);
              super.onTouchEvent(cancel);
              cancel.recycle();
              super.onTouchEvent(_latestDownEvent);
            }
            break;
          default:
            break;
        }

        switch (action)
        {
          case MotionEvent.ACTION_DOWN:
            // The reset below also sets the gesture target to UNKNOWN, so every gesture starts
            // undecided, and routeEvent passes undecided events to the WebView.
            _centralGestureDetector.setDpsHandlingPointer(true);
            resetGestureState(event, webLoc);
            break;
          case MotionEvent.ACTION_UP:
            _centralGestureDetector.setDpsHandlingPointer(false);
            // A copy is kept because the framework may reuse the passed event after this call.
            setLatestUpEvent(MotionEvent.obtain(event));
            break;
          case MotionEvent.ACTION_CANCEL:
            _centralGestureDetector.setDpsHandlingPointer(false);
            break;
          default:
            break;
        }

        // if we are on ICS and we dont know who owns the events, and we havnt returned down yet
        // cache the events until we can figure out what to do with them
        if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (getGestureTarget() == GestureTarget.UNKNOWN))
        {
          
          // 15k hack
          // If we haven't gotten a down callback yet, assume we need to cut our
          // losses and allow central to gets its fingers around these events.
          if(_numUnansweredEvents > 3)
          {
            // The counter is checked before it is incremented, so the fifth unanswered event of a
            // gesture triggers this branch, with the four earlier events in the cache.
            DpsLog.w(DpsLogCategory.WEBVIEW, "Too many unanswered events so cutting our losses to allow folio navigation.");
           
            // Displacement from the first cached event to the latest, taken as first minus last.
            // The first is the down, because resetGestureState cleared the cache just before it
            // was added. A finger moving from x=300 to x=200 gives x=100, which canWebViewScroll
            // treats as asking for a scroll to the right.
            float x = Math.round(_motionEventCache.get(0).getX() - _motionEventCache.get(_motionEventCache.size() - 1).getX());
            float y = Math.round(_motionEventCache.get(0).getY() - _motionEventCache.get(_motionEventCache.size() - 1).getY());
           
            if(canWebViewScroll(Math.round(x), Math.round(y)))
            {
              setGestureTarget(GestureTarget.WEBVIEW);
            }
            else
            {
              // send the cache to central
              setGestureTarget(GestureTarget.CENTRAL);
              // Once the central detector owns the gesture, the cached events are replayed to it
              // in arrival order, and the WebView's pending down is cancelled so the page stops
              // tracking the touch.
              for (MotionEvent oldEvent : _motionEventCache)
              {
                DpsLog.d(DpsLogCategory.WEBVIEW, "SENDING TO CENTRAL FROM CACHE Action=%d [%f, %f].", action, oldEvent.getRawX(), oldEvent.getRawY());
                _centralGestureDetector.onTouchEvent(oldEvent);
              }
             
              // cancel the pending down in the WebView
              if (_latestDownEvent != null)
              {
                MotionEvent cancel = MotionEvent.obtain(_latestDownEvent);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                // Goes straight to the WebView, because routeEvent would now send it to the
                // central detector.
                this.consumeTouchEvent(cancel);
                cancel.recycle();
              }
            }
          }
          else if((event.getActionMasked() == MotionEvent.ACTION_UP))
          {
            // An up while the gesture is still undecided schedules the cached events for the
            // central detector in 100 ms; setDownReturned cancels this if the page answers first.
            postDelayed(_replayToCentral, 100);
          }
          if (_downReturned == false)
          {
            // Counting and caching stop once setDownReturned(true) has been called for this
            // gesture.
            _numUnansweredEvents++;
            _motionEventCache.add(MotionEvent.obtain(event));
          }
        }
        // store the latest raw position and route the event to the target.
        _latestX = event.getRawX();
        _latestY = event.getRawY();
        DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, event.getRawX(), event.getRawY(), _gestureTarget);
        // Routing uses the target as updated above, so an event that settles the target goes to
        // its new owner.
        routeEvent(event);
        retValue = true;
      }   
    }
    else
    {
      DpsLog.d(DpsLogCategory.WEBVIEW, "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s", _userInteractionEnabled, _loadCompleted);
    }

    return retValue;
  }

  @Override
  public OnGestureListener getOnGestureListener()
  {
    return this._localGestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener()
  {
    return this._localGestureListener;
  }

  @Override
  public View getView()
  {
    return this;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate()
  {
    return _lifecycleDelegate;
  }

  /**
   * Only hardware and software layers are accepted; any other value, such as LAYER_TYPE_NONE,
   * returns false and leaves the layer unchanged.
   */
  @Override
  public boolean setLayerType(int layerType)
  {
    boolean returnValue = true;
    switch(layerType)
    {
      case LAYER_TYPE_HARDWARE:
      case LAYER_TYPE_SOFTWARE:
        super.setLayerType(layerType, null);
        break;
      default:
        returnValue = false;
        break;
    }
    return returnValue;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState currentState)
  {
    return(0);
  }

  @Override
  public boolean actingVisible()
  {
    return(true);
  }

  @Override
  public void setScalingFactor(
      float oldScalingFactor, float newScalingFactor, Rect scrollRectInViewCoords, boolean shouldAnimateChange)
  {
    // Only on API 15 and only when the factor actually changes; nothing here ever switches the
    // layer back to hardware.
    if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) && (Float.compare(oldScalingFactor, newScalingFactor) != 0))
    {
      if (this.getLayerType() != View.LAYER_TYPE_SOFTWARE)
      {
        DpsLog.i(DpsLogCategory.WEBVIEW, "Now scaling on ICS, so turning off hardware acceleration");
        this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      }
    }
  }

  //
  // END — IScalableContent
  //

  public MotionEvent retrieveLatestDownEventForConsumption()
  {
    // Hands over the cached down and clears the field, so resetGestureState will no longer recycle
    // it. Returns null if no down is cached or it was already taken.
    final MotionEvent eventCopy = getLatestDownEvent();
    setLatestDownEvent(null);
    return eventCopy;
  }

  public MotionEvent retrieveLatestUpEventForConsumption()
  {
    // Same handover for the up event, which resetGestureState would otherwise recycle at the next
    // down.
    final MotionEvent eventCopy = getLatestUpEvent();
    setLatestUpEvent(null);
    return eventCopy;
  }

  public float getLatestX()
  {
    return _latestX;
  }

  public float getLatestY()
  {
    return _latestY;
  }

  // 15k hack thing
  // records whether the page answered the down event and cancels the pending replay
  public void setDownReturned(boolean state)
  {
    // Any call cancels the pending replay, even one passing false.
    _downReturned = state;
    removeCallbacks(_replayToCentral);
  }

  /**
   * Sends the event straight to the WebView's own touch handling.
   */
  public void consumeTouchEvent(MotionEvent event)
  {
    // Skips routeEvent and the gesture target entirely.
    if(event != null)
    {
      super.onTouchEvent(event);
    }
    else
    {
      DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
    }
  }

  /**
   * volatile so that a value written on another thread is seen by onTouchEvent and by the replay
   * runnable.
   */
  private volatile boolean _downReturned;
  public boolean isOffsetX()
  {
    return this.getScrollX() > 0;
  }

  public boolean isOffsetY()
  {
    return this.getScrollY() > 0;
  }

  public boolean isUserInteractionEnabled()
  {
    return this._userInteractionEnabled;
  }

  public GestureTarget getGestureTarget()
  {
    return(_gestureTarget);
  }

  public void setGestureTarget(GestureTarget gestureTarget)
  {
    _gestureTarget = gestureTarget;
  }

  public MotionEvent getLatestDownEvent()
  {
    return(_latestDownEvent);
  }

  public int getVerticalScrollExtent()
  {
    return computeVerticalScrollExtent();
  }

  public int getVerticalScrollOffset()
  {
    return computeVerticalScrollOffset();
  }

  public int getVerticalScrollRange()
  {
    return computeVerticalScrollRange();
  }

  public int getHorizontalScrollExtent()
  {
    return computeHorizontalScrollExtent();
  }

  public int getHorizontalScrollOffset()
  {
    return computeHorizontalScrollOffset();
  }

  public int getHorizontalScrollRange()
  {
    return computeHorizontalScrollRange();
  }

  /**
   * Returns true whenever nothing had been loaded before the call, even if the URI was not
   * resolvable and nothing was loaded. Zoom settings, visibility and the FULL ready state are
   * applied on every call.
   */
  public boolean loadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    boolean didLoad = false;
    
    // Saved so that on KitKat and later the entry layer type is restored at the end, which undoes
    // the software layer set below for a transparent background.
    int layerType = this.getLayerType();

    this.getSettings().setSupportZoom(true);
    this.getSettings().setBuiltInZoomControls(true);
    this.getSettings().setDisplayZoomControls(false);

    if (!_hasLoaded)
    {
      didLoad = true;
            
      if(_scaleContentToFit)
      {
        this.getSettings().setLoadWithOverviewMode(true);
        this.getSettings().setUseWideViewPort(true);
      }
           
      if(_useTransparentBackground)
      {
        this.setBackgroundColor(0);
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
          this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }      
        else if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.KITKAT)
        {
          this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }      
      }

      if(UriUtils.isResolvableUri(_uri, _networkUtils))
      {
        // Append the named anchor as the URI fragment
        Uri.Builder builder = _uri.buildUpon();
        // Takes the anchor and clears it, so it applies to this load only.
        builder.encodedFragment(_namedAnchor.getAndSet(null));
        Uri newUri = builder.build();

        String url = newUri.toString();
        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", url);

        loadUrl(url);
        // If the URI is not resolvable, _hasLoaded stays false, so the next call tries again.
        this._hasLoaded = true;
      }

      // These subscriptions are paired with the removals in unloadContent.
      _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
      _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }

    this.makeVisible();
    this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
    {
      setLayerType(layerType, null);
    }
    return(didLoad);
  }

  public void forceNextReload()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // Only clears the flag; the page reloads on the next loadContent call.
    _hasLoaded = false;
  }

  public void unloadContent()
  {
    DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoaded=%s for DpsAbstractWebView: %s", _hasLoaded, _uri);
    // The blocker keeps the view hidden while it shows a blank page; makeVisible removes it on the
    // next loadContent.
    _lifecycleDelegate.addVisibilityBlocker(this);
    this.loadUrl("about:blank");
    _hasLoaded = false;
    // Clearing this makes onTouchEvent refuse touches until onPageFinished runs for the next page.
    _loadCompleted = false;
    this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);

    _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
    _activityLifecycleService.getActivityResumedSignal().remove(_activityResumedHandler);
  }

  public void onPageFinished()
  {
    _loadCompleted = true;
  }

  void makeVisible()
  {
    this._lifecycleDelegate.removeVisibilityBlocker(this);
    this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
  }

  @SuppressLint("NewApi")
  void initViews(String namespace)
  {
    // Runs from the constructor after injection, and before the clients are set.
    this._webViewUtils.applyViewerConfig(this);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
    {
      this.getSettings().setAllowUniversalAccessFromFileURLs(true);
    }

    // Below 17 page script can reach every public method of a bridge by reflection, so no bridge
    // is added there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
    {
      DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
      addJavascriptInterface(new DpsWebViewJavascriptInterface(new JavascriptEventToViewerGesture(this), namespace), "_adobedps_native_overlay");
    }

    this.setWebViewClient(new DpsWebViewClient());
    this.setWebChromeClient(new DpsWebChromeClient());
  }

  private void setLatestDownEvent(MotionEvent event)
  {
    _latestDownEvent = event;
  }

  private MotionEvent getLatestUpEvent()
  {
    return(_latestUpEvent);
  }

  private void setLatestUpEvent(MotionEvent event)
  {
    _latestUpEvent = event;
  }

  /**
   * Events go to the WebView unless the central detector owns the gesture. In a central gesture, a
   * move can hand the rest of the gesture to the WebView, and up and cancel also reach the WebView
   * so that it ends its own tracking.
   */
  private void routeEvent(MotionEvent event)
  {
    if(_gestureTarget == GestureTarget.CENTRAL)
    {
      if(event.getActionMasked() == MotionEvent.ACTION_MOVE)
      {
        // The view's screen x is tracked, not the finger's; a move at the same x as before keeps
        // the previous direction.
        getLocationOnScreen(_viewLocation);
        if(_viewLocation[0] < _gestureMotionState.prevXPos)
        {
          _gestureMotionState.direction = Direction.LEFT;
        }
        else if(_viewLocation[0] > _gestureMotionState.prevXPos)
        {
          _gestureMotionState.direction = Direction.RIGHT;
        }
       
        // Control passes to the WebView only when the view crosses back over its x at the down, in
        // the current direction, and the page can still scroll that way. For example, with
        // offsetXPos=0, prevXPos=30, a current x of -5 and direction LEFT, the gesture passes to
        // the WebView if willWebViewScroll agrees.
        if((_gestureMotionState.direction == Direction.LEFT)
            && (_gestureMotionState.prevXPos > _gestureMotionState.offsetXPos)
            && (_viewLocation[0] <= _gestureMotionState.offsetXPos)
            && willWebViewScroll(_gestureMotionState))
        {
          setGestureTarget(GestureTarget.WEBVIEW);
        }
        else if((_gestureMotionState.direction == Direction.RIGHT)
            && (_gestureMotionState.prevXPos < _gestureMotionState.offsetXPos)
            && (_viewLocation[0] >= _gestureMotionState.offsetXPos)
            && willWebViewScroll(_gestureMotionState))
        {
          setGestureTarget(GestureTarget.WEBVIEW);
        }
        _gestureMotionState.prevXPos = _viewLocation[0];
      }

      if(_gestureTarget == GestureTarget.CENTRAL)
      {
        sendToCentral(event);
        if(event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
        {
          super.onTouchEvent(event);
        }
      }
      else
      {
        super.onTouchEvent(event);
      }
    }
    else
    {
      super.onTouchEvent(event);
    }
  }

  private void sendToCentral(MotionEvent event)
  {
    // The central detector gets screen coordinates. The local location is restored afterwards
    // because routeEvent may then pass the same object to the WebView.
    final float x = event.getX();
    final float y = event.getY();
    event.setLocation(event.getRawX(), event.getRawY());
    _centralGestureDetector.onTouchEvent(event);
    event.setLocation(x, y);
  }

  /**
   * Decides whether the page can follow a drag whose displacement is first minus last, so positive
   * values mean the finger moved left or up. A slope above 1 picks the vertical axis, otherwise
   * the horizontal one. dX=10, dY=30 gives slope 3; with extent 800, offset 100 and range 2000
   * there are 1100 pixels left below, so the result is true. dX=0, dY=0 gives slope 1, falls into
   * the horizontal branch, logs an error and returns false.
   */
  private boolean canWebViewScroll(int dX, int dY)
  {
    boolean retValue = false;
    float slope = 1.0f;
    if (dX != 0)
    {
      slope = Math.abs((float) dY / (float) dX);
    }
    else if (dY != 0)
    {
        slope = Float.MAX_VALUE;
    }

    if(slope > 1)
    {
      //its a vertical scroll
      int vScrollOffset = this.getVerticalScrollOffset();
      if(dY < 0)
      {
        if(vScrollOffset > 0)
        {
          DpsLog.d(DpsLogCategory.WEBVIEW, "Finger DOWN / scrolling UP. Returning true since vScrollOffset =%d.", vScrollOffset);
          retValue = true;
        }
      }
      else if(dY > 0)
      {
        int vScrollExtent = this.getVerticalScrollExtent();
        int vScrollRange = this.getVerticalScrollRange();
        final boolean canScrollY = (vScrollExtent + vScrollOffset) < vScrollRange;
        if(canScrollY)
        {
          int availableY = vScrollRange - (vScrollExtent + vScrollOffset);
          if (availableY > 0) {
            retValue = true;
            DpsLog.d(DpsLogCategory.WEBVIEW, "Finger UP / scrolling DOWN. Returning true since availableY =%d.", availableY);
          }
        }
      }
      else
      {
        // should never happen
        DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in a y direction, because slope is > 1 [%f], yet dY=0.", slope);
      }
    }
    else
    {
      //its a horizontal scroll
      int hScrollOffset = this.getHorizontalScrollOffset();
      // A negative dX means the finger moved right, which needs content to the left, that is, a
      // positive horizontal offset.
      if(dX < 0)
      {
        if(hScrollOffset > 0)
        {
          DpsLog.d(DpsLogCategory.WEBVIEW, "Finger RIGHT / scrolling LEFT. Returning true since hScrollOffset =%d.", hScrollOffset);
          retValue = true;
        }
      }
      else if(dX > 0)
      {
        int hScrollExtent = this.getHorizontalScrollExtent();
        int hScrollRange = this.getHorizontalScrollRange();
        final boolean canScrollX = (hScrollExtent + hScrollOffset) < hScrollRange;
        int availableX = hScrollRange - (hScrollExtent + hScrollOffset);
        if(canScrollX)
        {
          retValue = true;
          DpsLog.d(DpsLogCategory.WEBVIEW, "Finger LEFT / scrolling RIGHT. Returning true since availableX =%d.", availableX);
        }
      }
      else
      {
        // should never happen
        DpsLog.e(DpsLogCategory.WEBVIEW, "WebOverlayView is being asked to move in an x direction, because slope is < 1 [%f], yet dX=0.", slope);
      }
    }

    return(retValue);
  }

  /**
   * Called on each accepted down. It discards the previous up, replaces and recycles the cached
   * down, and starts an undecided gesture with empty API 15 state, using the view's current screen
   * x as the motion origin.
   */
  private void resetGestureState(MotionEvent event, int[] viewLocation)
  {
    // this function is called on action_down
    // we will nullify the latestUpEvent
    final MotionEvent lastUpEvent = getLatestUpEvent();
    setLatestUpEvent(null);
    if(lastUpEvent != null)
    {
      lastUpEvent.recycle();
    }

    // keep a copy of the down event and recycle the previous one
    final MotionEvent lastDown = getLatestDownEvent();
    setLatestDownEvent(MotionEvent.obtain(event));
    if(lastDown != null)
    {
      lastDown.recycle();
    }

    this.onScrollChanged(this.getScrollX(), this.getScrollY(), this.getScrollX(), this.getScrollY());
    
    _hasSentDownToWebView = false;
    setGestureTarget(GestureTarget.UNKNOWN);
    // 15K Hack things
    _downReturned = false;
    _numUnansweredEvents = 0;
    _motionEventCache.clear();
    _gestureMotionState.reset();
  }

  /**
   * Per-gesture horizontal tracking for routeEvent: offsetXPos is the view's screen x at the down,
   * and prevXPos is the x seen at the previous move.
   */
  private class GestureMotionState
  {
    public int offsetXPos = 0;
    public int prevXPos = 0;
    public Direction direction = Direction.NONE;

    public void reset()
    {
      getLocationOnScreen(_viewLocation);
      _gestureMotionState.offsetXPos = _viewLocation[0];
      _gestureMotionState.prevXPos = _viewLocation[0];
      this.direction = Direction.NONE;
    }
  }

  private enum Direction
  {
    NONE,
    LEFT,
    RIGHT
  }

  /**
   * Both mediators are exposed under the same script name, so a later call replaces the earlier
   * object. Below API 17 nothing is added, matching initViews.
   */
  protected void setReadingApiEnabled(boolean enabled)
  {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
      return;
    }
    if (enabled) {
      this.addJavascriptInterface(new ReadingApiMediator(this), "_adobedps_native_bridge");
    }
    else {
      this.addJavascriptInterface(new JsApiMediator(this), "_adobedps_native_bridge");
    }
  }

  /**
   * True if the page is not already at the edge it would scroll toward. Moving LEFT needs content
   * to the right, so width 1000, scrollX 200 and range 1200 give 1200 == 1200 and return false.
   * Moving RIGHT only needs scrollX above 0, and NONE always returns false.
   */
  private boolean willWebViewScroll(GestureMotionState state)
  {
    boolean result = false;
    int realRight = computeHorizontalScrollRange();
    int viewWidth = this.getWidth();
    int scrollX = this.getScrollX();
    if (state.direction == Direction.LEFT) {
      result = viewWidth + scrollX != realRight;
    }
    else if (state.direction == Direction.RIGHT) {
      result = scrollX != 0;
    }
    return result;
  }

  protected GestureTarget _gestureTarget = GestureTarget.UNKNOWN;
  protected boolean _hasSentDownToWebView = false;
  private final int[] _viewLocation = new int[2];

  // 15K hack things
  private int _numUnansweredEvents = 0;
  /**
   * Copies of the events of an undecided API 15 gesture, cleared at each down.
   */
  private List<MotionEvent> _motionEventCache = new ArrayList<MotionEvent>();

  /**
   * Posted 100 ms after an undecided up on API 15. It does nothing if the page answered the down
   * in the meantime; otherwise it sends every cached event to the central detector in order.
   */
  private Runnable _replayToCentral = new Runnable()
  {
    @Override
    public void run()
    {
      // if the page never answered the down event, replay the cached events to the viewer
      if(_downReturned == false)
      {
        for (MotionEvent oldEvent : _motionEventCache)
        {
          DpsLog.w(DpsLogCategory.WEBVIEW, "JavaScript is unable to process events, so now replaying events to viewer.");
          _centralGestureDetector.onTouchEvent(oldEvent);
        }
      }
    }
  };

}
