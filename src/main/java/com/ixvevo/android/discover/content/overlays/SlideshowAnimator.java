/*
 * Cross-fades two StateViews of a multi-state overlay by running their alpha animators together in
 * one AnimatorSet, then signals the incoming view when the fade finishes. The constructor injects
 * the factory, builds the set and registers itself as the set's listener. start unblocks the
 * incoming view and starts the set. The set's end callback goes into terminate(true), and cancel
 * goes into terminate(false). start and terminate run their whole body under the shared
 * synchronizer object, so start, cancel and completion are serialized. Either view may be null,
 * but not both.
 */
package com.ixvevo.android.discover.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import javax.inject.Inject;

/**
 * Animates AND COORDINATES the animation of StateViews.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
    /**
     * The StateView that is being faded out.
     */
    private final StateView _fadeOutView;

    /**
     * The StateView being faded in; its alpha goes from 0 to 1, and it is the value passed to the
     * completion handler.
     */
    private final StateView _fadeInView;

    /**
     * Filled by the inject call at the start of the constructor, before the animator set is
     * created from it.
     */
    @Inject
    AnimatorSetFactory _animatorSetFactory;

    private final AnimatorSet _animatorSet;

    /**
     * True only on API level 15 (ICE_CREAM_SANDWICH_MR1). Then both views switch to software
     * layers in start and back to hardware layers on cancel.
     */
    private final boolean _needsSoftwareRendering;

    private Signal.Handler<StateView> _handler;

    /**
     * Lock supplied by the caller and shared with it, so other code holding the same object is
     * serialized with this animator.
     */
    private final Object _synchronizer;

    private final MultiStateOverlayView _msoView;

    /**
     * Set only by cancel; once true, every later terminate call does nothing.
     */
    private boolean _isCanceled = false;

    /**
     * Set by both completion and cancel; once true, start does nothing.
     */
    private boolean _isTerminated = false;

    public SlideshowAnimator(MultiStateOverlayView msoView,
            StateView fadeInView,
            StateView fadeOutView,
            int milliseconds,
            SignalFactory signalFactory, Object synchronizer)
    {
        //Members injection, since this class is constructed with arguments.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // One null view is allowed and simply gets no animator; with both null the set would have
        // nothing to play.
        if (fadeInView == null && fadeOutView == null)
        {
            throw new InvalidParameterException("Cannot create a crossfade animation without " +
                    "at least one view object.");
        }
        _msoView = msoView;
        _fadeInView = fadeInView;
        _fadeOutView = fadeOutView;
        _synchronizer = synchronizer;
        // Must come after the inject call above, because _animatorSetFactory is null until then.
        _animatorSet = _animatorSetFactory.createAnimatorSet();

        ArrayList<Animator> animatorCollection = new ArrayList<>();

		/*
		 * Fade in next child
		 */
        if (fadeInView != null)
        {
            ObjectAnimator fadeInAnim
                    = ObjectAnimator.ofFloat(_fadeInView, "alpha", 0, 1);
            // Both animators share one duration, so with playTogether the fade-in and fade-out
            // finish at the same moment.
            fadeInAnim.setDuration(milliseconds);
            animatorCollection.add(fadeInAnim);
        }

		/*
		 * Fade out current child
		 */
        if (fadeOutView != null)
        {
            ObjectAnimator fadeOutAnim
                    = ObjectAnimator.ofFloat(_fadeOutView, "alpha", 1, 0);
            fadeOutAnim.setDuration(milliseconds);
            animatorCollection.add(fadeOutAnim);
        }

        // Of the four listener callbacks, only onAnimationEnd does any work.
        _animatorSet.addListener(this);
        _animatorSet.playTogether(animatorCollection);
        _needsSoftwareRendering = Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
    }

    public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
    {
        _handler = handler;
    }

    public void start()
    {
        synchronized (_synchronizer)
        {
            // A cancel before start leaves the set unstarted and the incoming view still blocked
            // by the overlay.
            if (!_isTerminated)
            {
                // The overlay was blocking the incoming view's visibility; removing that block
                // lets it show while its alpha rises from 0.
                if (_fadeInView != null)
                {
                    if (_needsSoftwareRendering)
                    {
                        _fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                    //Let the incoming view become visible.
                    _fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
                }
                if (_fadeOutView != null)
                {
                    if (_needsSoftwareRendering)
                    {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);
                    }
                }
                _animatorSet.start();
            }
        }
    }

    public void cancel()
    {
        terminate(false);
    }

    public boolean isCanceled()
    {
        return _isCanceled;
    }

    private void terminate(boolean isComplete)
    {
        synchronized (_synchronizer)
        {
            // After a normal completion _isCanceled stays false, so a later cancel still runs this
            // block.
            if (!_isCanceled)
            {
                _isTerminated = true;
                if (!isComplete)
                {
                    _isCanceled = true;
                    // end() jumps the alphas to their final values and fires onAnimationEnd on
                    // this thread. That re-enters terminate(true), which returns at once because
                    // _isCanceled was just set, so a cancel never dispatches the handler.
                    if (_animatorSet.isRunning())
                    {
                        _animatorSet.end();
                    }
                    if (_fadeInView != null && _needsSoftwareRendering)
                    {
                        _fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                    if (_fadeOutView != null && _needsSoftwareRendering)
                    {
                        _fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
                    }
                }
                // Both completion and cancel put the overlay back as a visibility blocker on the
                // outgoing view, so it stays hidden whatever alpha it reached.
                if (_fadeOutView != null)
                {
                    _fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);
                }
                if (isComplete && _handler != null)
                {
                    // The animation is complete and we're not canceled.
                    // Send complete signal. FadeIn is the target.
                    _handler.onDispatch(_fadeInView);
                }
            }
        }
    }

    @Override
    public void onAnimationStart(Animator animation)
    {
    }

    /**
     * Also reached from the end() call in terminate; see the guard there.
     */
    @Override
    public void onAnimationEnd(Animator animation)
    {
        terminate(true);
    }

    @Override
    public void onAnimationCancel(Animator animation)
    {
    }

    @Override
    public void onAnimationRepeat(Animator animation)
    {
    }
}
