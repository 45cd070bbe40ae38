/*
 * Shows a dialog asking whether usage tracking may be used and stores the choice as a boolean
 * preference under R.string.isTrackingUsage. _usagePromptDialog holds the dialog currently shown.
 * It is cleared when that dialog's window view detaches, so a later call can prompt again.
 */
package com.ixvevo.android.discover.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.PreferencesService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class TrackerServiceUtils {
	protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";
	protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

	private AlertDialog _usagePromptDialog;
	private AlertUtils _alertUtils;
	private PreferencesService _preferenceService;

	@Inject
	public TrackerServiceUtils(AlertUtils alertUtils,
							   PreferencesService preferenceService) {

		_alertUtils = alertUtils;
		_preferenceService = preferenceService;
	}

	public void showEnableUsageTrackerPrompt(final Activity activity) {
		// A dialog still on screen is reused rather than stacked. A null field or a hidden dialog
		// lets a new one be built.
		if (_usagePromptDialog == null || (_usagePromptDialog.isShowing() == false)) {
			AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
			builder.setTitle(activity.getResources().getString(R.string.recommendDataCollection));

			builder.setMessage(activity.getResources().getString(R.string.recommendDataCollectionMessage));

			builder.setPositiveButton((R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_preferenceService.setBoolean(R.string.isTrackingUsage, true);
				}
			});

			builder.setNegativeButton((R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					_preferenceService.setBoolean(R.string.isTrackingUsage, false);
				}
			});

			_usagePromptDialog = builder.show();
			// Touches outside do not dismiss the dialog. Any dismissal other than the two buttons
			// writes no preference.
			_usagePromptDialog.setCanceledOnTouchOutside(false);
			final AlertDialog shownDialog = _usagePromptDialog;
			shownDialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				public void onViewAttachedToWindow(View v) {
				}

				public void onViewDetachedFromWindow(View v) {
					// The identity check stops an older dialog's detach from clearing the
					// reference to a newer dialog that has replaced it.
					if (_usagePromptDialog == shownDialog) {
						_usagePromptDialog = null;
					}
				}
			});
		}
	}

}
