package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.content.res.Configuration;
import android.support.v4.app.FragmentActivity;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

/*
 * A root fragment activity class that logs its lifecycle events and tracks the current activity.
 */
public abstract class DpsFragmentActivity extends FragmentActivity
{

	/**
	 * Subclasses are expected to call super().onResume().
	 */
	@Override
	protected void onResume()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onResume();

		// The activity registers itself only once resumed. Subclasses must call through for
		// tracking to work.
		MainApplication.setCurrentActivity(this);
	}

	/**
	 * Called as part of the activity lifecycle when an activity is going into
	 * the background, but has not (yet) been killed. The counterpart to
	 * {@link #onResume}.
	 */
	@Override
	protected void onPause()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		// remove the reference to the app's active fragment or activity
		clearReferences();

		super.onPause();
	}


	/**
	 * Subclasses are expected to call super().onDestroy().
	 */
	@Override
	protected void onDestroy()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy()", getClass().getSimpleName(), Integer.toHexString(hashCode()));

		// Cleared again; the equality check makes repeated calls harmless.
		clearReferences();
		super.onDestroy();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
	}


	/**
	 * Clear the reference to the current activity.
	 */

	private void clearReferences()
	{
		// don't clear if the current activity is another activity
		Activity currentActivity = MainApplication.getCurrentActivity();
		// Only the registered instance clears the entry, so a late callback can't remove a newer
		// activity.
		if (this.equals(currentActivity))
		{
			MainApplication.setCurrentActivity(null);
		}
	}


}
