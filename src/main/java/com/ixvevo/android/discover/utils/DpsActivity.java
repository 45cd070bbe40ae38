package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

/*
 * A root activity class that logs its lifecycle events and tracks the current activity.
 */

@SuppressWarnings("unused")
public abstract class DpsActivity extends Activity
{
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstance)
	{
		// The identity hash tells apart separate instances of the same activity class, e.g. after
		// a recreation.
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onCreate()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onCreate(savedInstance);
	}

	/**
	 * Called when the activity is becoming visible to the user.
	 */
	@Override
	protected void onStart()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onStart();
	}

	/**
	 * Called when the activity will start interacting with the user.  At this point your activity
	 * is at the top of the activity stack, with user input going to it.
	 */
	@Override
	protected void onResume()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onResume()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onResume();

		// The activity registers itself only once it is resumed, after super.onResume().
		MainApplication.setCurrentActivity(this);
	}

	/**
	 * Called when the activity loses foreground state, is no longer focusable or before transition
	 * to stopped/hidden or destroyed state. The activity is still visible to user, so it's
	 * recommended to keep it visually active and continue updating the UI.
	 * Implementations of this method must be very quick because the next activity will not be
	 * resumed until this method returns. Followed either by onResume() if the activity returns
	 * back to the front, or by onStop() if it becomes invisible to the user.
	 */
	@Override
	protected void onPause()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onPause(), isFinishing():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing());

		// This runs before the next activity's onResume, so the entry is cleared before the next
		// activity registers itself.
		clearReferences();
		super.onPause();
	}

	/**
	 * Called when the activity is no longer visible to the user, because another activity has been
	 * resumed and is covering this activity. This may happen, for example, if another activity has
	 * been launched, or an existing one has been brought in front of this one.  If the activity is
	 * finishing (someone called finish() on it), or is being destroyed by the system, onDestroy()
	 * will be called next. If the activity is being re-launched from another activity, onRestart()
	 * will be called before onStart(). There are no guarantees about whether this function is
	 * called before or after onPause() of the replacement activity has been called; the only
	 * guarantee is that it will be called after that activity's onResume() method.
	 */
	@Override
	protected void onStop()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onStop(), isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isChangingConfigurations());
		super.onStop();
	}

	/**
	 * Called when the activity is being re-launched from another activity, either from the
	 * activity's process being killed, or from someone calling startActivity() on it. Will be
	 * followed by onStart() and then onResume().
	 */
	@Override
	protected void onRestart()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onRestart()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onRestart();
	}

	/**
	 * The final call you receive before your activity is destroyed. This can happen either
	 * because the activity is finishing (someone called finish() on it), or because the system is
	 * temporarily destroying this instance of the activity to save space. You can distinguish
	 * between these two scenarios with the isFinishing() method.
	 */
	@Override
	protected void onDestroy()
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onDestroy(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());

		// Cleared again here; the equality check makes repeated calls harmless.
		clearReferences();
		super.onDestroy();
	}

	/**
	 * Only called for changes the activity declares it handles itself.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", getClass().getSimpleName(), Integer.toHexString(hashCode()));
		super.onConfigurationChanged(newConfig);
	}



	private void clearReferences()
	{
		Activity currentActivity = MainApplication.getCurrentActivity();
		// Only clears when this instance is the registered one, so a late pause or destroy can't
		// wipe another activity's entry.
		if (this.equals(currentActivity))
			MainApplication.setCurrentActivity(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onActivityResult(), isFinishing():%b, isChangingConfigurations():%b", getClass().getSimpleName(), Integer.toHexString(hashCode()), isFinishing(), isChangingConfigurations());
		super.onActivityResult(requestCode, resultCode, data);
	}
}
