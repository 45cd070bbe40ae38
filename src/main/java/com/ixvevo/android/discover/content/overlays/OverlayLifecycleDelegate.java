/*
 * Adds two things to the content lifecycle for overlay views. First, it registers the overlay with
 * the binding service while the overlay is near or in view and unregisters it on onExitFar.
 * Second, it offers an optional auto-start that calls onAutoStart once the overlay is in view,
 * focused and free of visibility blockers. Auto-start runs through a DelayedStarter, either inline
 * or on the executor, and optionally after a delay. It is cancelled on near or far moves, on
 * manuallyStart, and when a FolioActivity pauses; onUnfocus resets it so it can fire again.
 */
package com.ixvevo.android.discover.content.overlays;

import android.app.Activity;

import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;

import java.util.concurrent.Executor;

public class OverlayLifecycleDelegate extends ContentLifecycleDelegate {
	
	private boolean _autoStart;
	/**
	 * A non-null starter blocks any new auto-start, whether it is still waiting or has already
	 * fired, until it is cleared.
	 */
	private DelayedStarter _starter;
	private int _autoStartDelay;
	private Executor _executor;
	private final ActivityLifecycleService _activityLifecycleService;
	private final Signal.Handler<Activity> _activityPausedHandler;
	private OverlayBindingActionService _bindingService;
	
	public OverlayLifecycleDelegate(IOverlayView view, OverlayBindingActionService bindingService, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityService, SignalFactory signalFactory) {
		super(view, LoadPriority.ContentType.OVERLAY, signalFactory);
		
		_bindingService = bindingService;
		_autoStart = autoStart;
		_autoStartDelay = autoStartDelay;
		_executor = executor;
		
		// The pause handler is held in a field so that onExitFar can remove that same instance
		// from the signal.
		if (activityService != null) {
			_activityLifecycleService = activityService;
			_activityPausedHandler = new Signal.Handler<Activity>() {
				@Override
				public void onDispatch(Activity data) {
					if (data instanceof FolioActivity)
						cancelAutoStart();
				}
			};
			activityService.getActivityPausedSignal().add(_activityPausedHandler);
		} else {
			_activityLifecycleService = null;
			_activityPausedHandler = null;
		}
		
	}

	public OverlayLifecycleDelegate(IOverlayView view, boolean autoStart, int autoStartDelay, Executor executor, ActivityLifecycleService activityService, SignalFactory signalFactory) {
		this(view, null, autoStart, autoStartDelay, executor, activityService, signalFactory);
	}
	
	/**
	 * This form turns auto-start off and listens for no activity pauses; only binding registration
	 * stays active.
	 */
	public OverlayLifecycleDelegate(IOverlayView view, OverlayBindingActionService bindingService, SignalFactory signalFactory) {
		this(view, bindingService, false, 0, null, null, signalFactory);
	}
	
	@Override
	public void onInView() {
		registerWithBindingService();
		super.onInView();
		autoStart();
	}
	
	public void onAutoStart() {	}
	
	/**
	 * Outside IN_VIEW the call only logs an error. Inside IN_VIEW it cancels a pending auto-start
	 * so onAutoStart cannot fire after the manual start.
	 */
	public void manuallyStart() {
		if (_state != IContentLifecycle.LifecycleState.IN_VIEW) {
			DpsLog.e(DpsLogCategory.OVERLAYS, "OverlayLifecycleDelegate.manuallyStart(%s) _state(%s) != LifecycleState.IN_VIEW", _content.getClass().getSimpleName(), _state);
			return;
		}
		cancelAutoStart();
	}
	
	@Override
	public void onNear(int page, WindowLocation direction) {
		registerWithBindingService();
		super.onNear(page, direction);
		cancelAutoStart();
	}

	@Override
	public void onFar(int page, WindowLocation direction) {
		registerWithBindingService();
		super.onFar(page, direction);
		cancelAutoStart();
	}


	@Override
	public void onExitFar() {
		super.onExitFar();

		cancelAutoStart();
		
		unregisterWithBindingService();
		
		if (_activityLifecycleService != null) {
			_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
		}
	}

	@Override
	public void onFocus() {
		super.onFocus();
		
		autoStart();
	}
	
	@Override
	public void onUnfocus() {
		super.onUnfocus();
		
		resetAutoStart();
	}
	
	@Override
	public boolean removeVisibilityBlocker(Object blocker) {
		boolean result = super.removeVisibilityBlocker(blocker);
		
		// Removing a blocker may clear the last condition that was holding back auto-start.
		autoStart();
		
		return result;
	}

	protected boolean canAutoStart() {
		return _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused && _visibilityBlockers.isEmpty();
	}

	private void autoStart() {
		// At most one starter exists at a time, so repeated onInView, onFocus or blocker removals
		// do not queue extra starts.
		if (_autoStart && _starter == null && canAutoStart()) {
			// A delay of zero or less runs on the executor if there is one, otherwise
			// synchronously on the calling thread. A positive delay always goes through the
			// executor, because the wait would block the caller.
			if (_autoStartDelay <= 0) {
				_starter = new DelayedStarter(0);
				if (_executor != null)
					_executor.execute(_starter);
				else
					_starter.run();
			} else {
				_starter = new DelayedStarter(_autoStartDelay);
				_executor.execute(_starter);
			}
		}
	}
	
	/**
	 * Unlike cancelAutoStart, this clears the starter even after it has fired, so a later onFocus
	 * can auto-start again.
	 */
	protected void resetAutoStart() {
		if (_starter != null) {
			_starter.cancel();
			_starter = null;
		}
	}

	private void cancelAutoStart() {
		// The starter is cleared only if cancel shows it never ran. A starter that already fired
		// stays in place and blocks further auto-starts until resetAutoStart.
		if (_starter != null && _starter.cancel()) {
			_starter = null;
		}
	}


	private class DelayedStarter implements Runnable {
		
		private int _delay;
		private boolean _canceled = false;
		private boolean _hasStarted = false;
		
		public DelayedStarter(int delay) {
			_delay = delay;
		}
		
		@Override
		public synchronized void run() {
			
			if (_delay > 0) {
				try {
					// The wait is on the starter's own monitor and releases the lock, so cancel
					// can enter and its notifyAll can end the delay early. An interrupt simply
					// falls through to the checks below.
					wait(_delay);
				} catch (InterruptedException e) {
				}
			}
			
			// After the delay the in-view state and focus are checked again. Visibility blockers
			// are not checked again here.
			if (!_canceled && _state == IContentLifecycle.LifecycleState.IN_VIEW && _isFocused) {
				_hasStarted = true;
				onAutoStart();
			}
		}
		
		public synchronized boolean cancel() {
			_canceled = true;
			notifyAll();
			// For example, cancel during the wait returns true and onAutoStart is skipped; cancel
			// after the run returns false.
			return !_hasStarted;
		}
	}

	private void registerWithBindingService() {
		
		if (_bindingService != null) {
			// The cast holds because every constructor takes an IOverlayView as the content.
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlayData = ((IOverlayView) _content).getData();
			_bindingService.registerOverlay(article, overlayData, _content.getView());
		}
		
	}
	
	private void unregisterWithBindingService() {
		
		if (_bindingService != null) {
			Article article = ((IOverlayView)_content).getArticle();
			Overlay overlayData = ((IOverlayView) _content).getData();
			_bindingService.unregisterOverlay(article, overlayData);
		}
		
	}

}
