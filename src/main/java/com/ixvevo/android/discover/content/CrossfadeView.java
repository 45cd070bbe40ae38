/*
 * Stacks an optional background, a required foreground and an optional viewport content as
 * children that all fill this view's bounds, forwards lifecycle events to each child, and derives
 * its own ready state from theirs. When removing a visibility blocker from the foreground
 * succeeds, the foreground fades in from transparent over the configured duration, and a
 * foreground that falls below full readiness cancels any pending fade and is blocked again.
 * Crossfade work runs only on the UI thread: other threads post it through the view's handler or,
 * before attachment, record it in _needsCrossfadeOnAttach for onAttachedToWindow to replay.
 * Scaling calls are passed on to every child.
 */
package com.ixvevo.android.discover.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegate;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.UiUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * IContent implementation that crossfades between foreground and background elements.
 */
public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener
{
	@Inject ThreadUtils _threadUtils;

	/**
	 * Optional; when present it is placed beneath the foreground, and its visibility is blocked or
	 * unblocked in step with the foreground's visibility changes and the end of the fade.
	 */
	protected final IContent _backgroundView;
	protected final IContent _foregroundView;
	/**
	 * Optional, but must implement IScalableContent; it is added last, so it is laid out above the
	 * other two children.
	 */
	protected final IContent _viewportView;
	/**
	 * Milliseconds of the fade; zero or less skips the animation, and a negative value also stops
	 * a deferred crossfade from being replayed on attach.
	 */
	private final int _crossfadeDuration;
	private Signal.Handler<IContent> _backgroundReadyHandler = null;
	private final Signal.Handler<IContent> _foregroundReadyHandler;
	private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

	/**
	 * Also the lock that makes the handler check and the deferred flag one step, so a request from
	 * a background thread is either posted or recorded, never lost between the two.
	 */
	private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false); // Synchronize on itself
	/**
	 * True from a crossfade request until the fade ends or is cancelled; while set, the foreground
	 * becoming visible does not block the background.
	 */
	private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);

	protected final ContentLifecycleDelegate _lifecycleDelegate;

	/**
	 * Last accepted scale; used to skip repeated calls with the same value unless forced.
	 */
	private float _viewportViewScale = 1.0f;
	/**
	 * Reused scratch rectangles for the viewport child's rect, written only inside synchronized
	 * (this).
	 */
	private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
	private final Rect _viewportRect = new Rect(0, 0, 0, 0);

	public CrossfadeView(Context context, LoadPriority.ContentType type, IContent backgroundView, IContent foregroundView, IContent viewportView, SignalFactory signalFactory, int crossfadeDuration)
	{
		super(context);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);
		
		if (foregroundView == null)
			throw new IllegalArgumentException("Foreground view was null");
		
		if (viewportView != null && !(viewportView instanceof IScalableContent))
			throw new IllegalArgumentException("Viewport view must implement IScalableContent");

		_backgroundView = backgroundView;
		_foregroundView = foregroundView;
		_viewportView = viewportView;
		_crossfadeDuration = crossfadeDuration;
		
		// Each override notifies the children before calling super, so the children's states are
		// already updated when this delegate runs its own logic.
		_lifecycleDelegate = new ContentLifecycleDelegate(this, type, signalFactory)
		{
			@Override
			public void onInView()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onInView();
				_foregroundView.getLifecycleDelegate().onInView();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onInView();
				
				super.onInView();
			}

			@Override
			public void onNear(int distance, WindowLocation windowLocation)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onNear(distance, windowLocation);
				_foregroundView.getLifecycleDelegate().onNear(distance, windowLocation);
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onNear(distance, windowLocation);

				super.onNear(distance, windowLocation);
			}

			@Override
			public void onFar(int distance, WindowLocation windowLocation)
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onFar(distance, windowLocation);
				_foregroundView.getLifecycleDelegate().onFar(distance, windowLocation);
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onFar(distance, windowLocation);

				// Recomputed after the children handle onFar, so a child that became ready is
				// reflected immediately.
				updateReadyState();

				super.onFar(distance, windowLocation);
			}

			@Override
			public void onOutside()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onOutside();
				_foregroundView.getLifecycleDelegate().onOutside();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onOutside();

				// Leaving the window resets this container to NONE whatever the children report.
				setReadyState(IContentLifecycle.ReadyState.NONE);

				super.onOutside();
			}

			@Override
			public void onExitFar()
			{
				if (_backgroundView != null)
					_backgroundView.getLifecycleDelegate().onExitFar();
				_foregroundView.getLifecycleDelegate().onExitFar();
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().onExitFar();

				setReadyState(IContentLifecycle.ReadyState.NONE);

				super.onExitFar();
			}

			@Override
			public boolean addVisibilityBlocker(Object visibilityBlocker)
			{
				// The viewport gets the same blocker, but only the foreground's result is
				// returned; the background is never blocked through this path.
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
				
				return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(visibilityBlocker);
			}

			@Override
			public boolean removeVisibilityBlocker(Object visibilityBlocker)
			{
				if (_viewportView != null)
					_viewportView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker);
				
				// The fade starts only when the foreground actually had this blocker and removed
				// it, so removing an unknown blocker does not trigger a crossfade.
				if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(visibilityBlocker))
				{
					postCrossfadeToForegroundView();
					return true;
				}
				
				return false;
			}
		};

		_foregroundReadyHandler = new Signal.Handler<IContent>()
		{
			@Override
			public void onDispatch(IContent content)
			{
				// Anything short of FULL, including PARTIAL, cancels a running fade and hides the
				// foreground again through the blocker.
				if (content.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
				{
					postCancelCrossfadeToForegroundView();

					_lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
				}
				else
					_lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
				
				updateReadyState();
			}
		};
		_foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);
		
		if (_backgroundView != null)
		{
			addView(_backgroundView.getView(), -1);
			
			_backgroundReadyHandler = new Signal.Handler<IContent>()
			{
				@Override
				public void onDispatch(IContent element)
				{
					updateReadyState();
				}
			};
			_backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);
			
			_foregroundChangingVisibilityHandler = new Signal.Handler<Integer>()
			{
				@Override
				public void onDispatch(Integer visibility)
				{
					switch(visibility)
					{
						// The background is hidden once the foreground shows, except during a
						// fade, when it must stay visible behind the fading foreground.
						case View.VISIBLE:
							if (!_crossfadeToForegroundInitiated.get())
								_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
							break;
						// Other visibility values, such as GONE, leave the background untouched.
						case View.INVISIBLE:
							_backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
							break;
					}
				}
			};
			_foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
		}
		else
			_foregroundChangingVisibilityHandler = null;
		
		// Added after the background so the foreground draws above it; the index -1 appends to the
		// end of the child list.
		addView(_foregroundView.getView(), -1);
		
		if (_viewportView != null)
			addView(_viewportView.getView(), -1);
	}

	@Override
	public IContentLifecycle getLifecycleDelegate()
	{
		return _lifecycleDelegate;
	}

	@Override
	public void onImmediateScreenEnter()
	{
		// Forward to the background content if the foreground content isn't ready for display
		if (_backgroundView instanceof OnImmediateScreenChangeListener && _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL)
			((OnImmediateScreenChangeListener)_backgroundView).onImmediateScreenEnter();
	}

	@Override
	public void onImmediateScreenExit()
	{
		// Nothing to do on exit
	}

	private void updateReadyState()
	{
		// The foreground's state wins when it is FULL or PARTIAL; for example, foreground NONE
		// with background PARTIAL gives PARTIAL, and foreground NONE with no background gives
		// NONE.
		switch(_foregroundView.getLifecycleDelegate().getReadyState())
		{
			case FULL:
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
				break;
			case PARTIAL:
				_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
				break;
			case NONE:
				if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE)
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
				else
					_lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
				break;
		}
	}

	private void postCrossfadeToForegroundView()
	{
		// Set before choosing a thread, so a cancel arriving meanwhile can clear it and make the
		// posted runnable do nothing.
		_crossfadeToForegroundInitiated.set(true);

		if (_threadUtils.isMainThread())
			crossfadeToForegroundView();
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				// With no handler the view is not attached, so posting cannot happen yet and the
				// request is deferred to onAttachedToWindow.
				if (getHandler() == null)
					_needsCrossfadeOnAttach.set(true);
				else
					_threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
			}
		}
	}

	private void crossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		// Rechecked here because a cancel may have cleared the flag between posting and running.
		if (_crossfadeToForegroundInitiated.get())
		{
			if (_crossfadeDuration > 0)
			{
				// Note: This must be done on the ui thread

				AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
				alphaAnimation.setDuration(_crossfadeDuration);
				// Keeps the final alpha of 1.0 after the animation ends instead of snapping back.
				alphaAnimation.setFillAfter(true);
				alphaAnimation.setAnimationListener(new Animation.AnimationListener()
				{
					@Override
					public void onAnimationStart(Animation animation)
					{
					}

					@Override
					public void onAnimationRepeat(Animation animation)
					{
					}

					@Override
					public void onAnimationEnd(Animation animation)
					{
						// Once the foreground is fully opaque the background is hidden behind a
						// blocker and the flag is cleared, allowing later visibility changes to
						// block the background again.
						if (_backgroundView != null)
							_backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
						
						_crossfadeToForegroundInitiated.set(false);
					}
				});
				// Start the animation now
				alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
				// setAnimation with an explicit start time of now, rather than a deferred start.
				_foregroundView.getView().setAnimation(alphaAnimation);
			}
			else
				_crossfadeToForegroundInitiated.set(false);
			
		}
	}

	private void postCancelCrossfadeToForegroundView()
	{
		if (_threadUtils.isMainThread())
			cancelCrossfadeToForegroundView();
		else
		{
			synchronized (_needsCrossfadeOnAttach)
			{
				// A cancel before attachment discards any deferred crossfade, so
				// onAttachedToWindow will not replay it.
				if (getHandler() == null)
					_needsCrossfadeOnAttach.set(false);
				else
				{
					post(new Runnable()
					{
						@Override
						public void run()
						{
							cancelCrossfadeToForegroundView();
						}
					});
				}
			}
		}
	}

	private void cancelCrossfadeToForegroundView()
	{
		if (!_threadUtils.isMainThread())
			throw new RuntimeException("Crossfading must be performed on the ui thread");

		// getAndSet clears the flag and only clears the animation if a fade had been requested, so
		// repeated cancels are harmless.
		if (_crossfadeToForegroundInitiated.getAndSet(false))
		{
			// Animation fills after the alpha becomes 1.0f. This stops the animation.
			_foregroundView.getView().clearAnimation();
		}
	}

	/**
	 * A single shared instance posted for every off-thread crossfade request.
	 */
	private final Runnable _crossfadeRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			crossfadeToForegroundView();
		}
	};

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		synchronized (_needsCrossfadeOnAttach)
		{
			// Cleared in the same step it is read, so a deferred request is replayed at most once;
			// onAttachedToWindow runs on the UI thread, so the crossfade then runs directly.
			if (_needsCrossfadeOnAttach.getAndSet(false))
			{
				if (_crossfadeDuration >= 0)
					postCrossfadeToForegroundView();
			}
		}
	}

	@Override
	public void setScalingFactor(float position, float value, Rect viewportRect, boolean force)
	{
		synchronized (this)
		{
			// A value of zero or less is ignored even when forced, leaving the previous scale in
			// place.
			if (force || value != _viewportViewScale)
			{
				if (value > 0.0f)
				{
					_viewportViewScale = value;
					// The background and foreground get a null rect; only the viewport child
					// receives a rect derived by UiUtils from this view's bounds and the given
					// rect.
					if (_backgroundView != null)
						((IScalableContent)_backgroundView).setScalingFactor(position, value, null, force);

					((IScalableContent)_foregroundView).setScalingFactor(position, value, null, force);

					if (_viewportView != null)
					{
						_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
						UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);

						((IScalableContent)_viewportView).setScalingFactor(position, value, _viewportRect, force);
					}

					// Requests a new layout after the children have been rescaled.
					requestLayout();
				}
			}
		}
	}

	@Override
	public void setViewportWhenScaled(Rect viewportRect, boolean force)
	{
		synchronized (this)
		{
			// Only the viewport child gets viewport updates; the rect is derived in the same way
			// as in setScalingFactor.
			if (_viewportView != null)
			{
				_viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
				UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, viewportRect, _viewportRect);

				((IScalableContent)_viewportView).setViewportWhenScaled(_viewportRect, force);
			}
		}
	}

	@Override
	public View getView()
	{
		return this;
	}

	@Override
	public boolean setLayerType(int newLayerType)
	{
		// Returns false and leaves the view's layer type unchanged.
		return false;
	}

	@Override
	public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState)
	{
		// Sum of the children's estimates for the same state; for example, foreground 4,
		// background 2 and viewport 1 give 7.
		int memoryEstimate = _foregroundView.getMemoryEstimate(lifecycleState);
		if (_backgroundView != null)
			memoryEstimate += _backgroundView.getMemoryEstimate(lifecycleState);
		if (_viewportView != null)
			memoryEstimate += _viewportView.getMemoryEstimate(lifecycleState);

		return memoryEstimate;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(parentWidth, parentHeight);

		// Each child may be at most this view's size in either dimension.
		for (int index = 0; index < getChildCount(); index++)
			getChildAt(index).measure(MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(parentHeight, MeasureSpec.AT_MOST));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int parentWidth = getWidth();
		int parentHeight = getHeight();

		for (int index = 0; index < getChildCount(); index++)
		{
			View content = getChildAt(index);
			// Every visible or invisible child is placed over the full bounds, so the children
			// overlap in the order they were added.
			if (content.getVisibility() != GONE)
				content.layout(0, 0, parentWidth, parentHeight);
		}
	}
}
