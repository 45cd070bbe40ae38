/*
 * Turns the application's activity lifecycle callbacks into signals: the constructor registers one
 * listener on the application, and each callback of that listener dispatches the activity, or an
 * ActivityBundle, on the matching signal. Subscribers get a signal through a getter and add
 * listeners to it; only the resumed, post-resumed, paused and destroyed signals have getters.
 */
package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * ActivityLifecycleService listens to the lifecycle callbacks of all
 * {@link Activity} instances of the application and re-dispatches
 * them as signals.
 */
@Singleton
public class ActivityLifecycleService
{
	/**
	 * Pairs an activity with the Bundle of its create or save-state callback; on create the bundle
	 * is null when the activity starts fresh, per Android's contract.
	 */
	public static class ActivityBundle
	{
		public final Activity activity;
		public final Bundle bundle;

		public ActivityBundle(Activity activity, Bundle bundle) {
			this.activity = activity;
			this.bundle = bundle;
		}
	}

	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;


	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {
		// The listener is an inner class and reads the signal fields only when a callback fires,
		// not at registration.
		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}


	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}

	public Signal<Activity> getActivityPostResumedSignal() {
		return _activityPostResumedSignal;
	}

	public Signal<Activity> getActivityPausedSignal() {
		return _activityPausedSignal;
	}

	public Signal<Activity> getActivityDestroyedSignal() {
		return _activityDestroyedSignal;
	}


	/**
	 * A private inner class, so the registered callbacks have no public entry point; each method
	 * forwards its activity unchanged, except create and save-state, which wrap the activity and
	 * bundle together.
	 */
	private class ActivityLifecycleCallbackListener
			implements Application.ActivityLifecycleCallbacks
	{
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}

		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
			_activityResumedSignal.dispatch(activity);
			// Dispatched after the resumed signal for the same activity, which gives subscribers a
			// second step that follows the resumed one on each resume.
			_activityPostResumedSignal.dispatch(activity);
		}

		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
	}
}
