/*
 * Shows an alert before a download on a metered connection and runs the caller's positive or
 * negative action depending on the user's choice. Dialogs are built on the activity that
 * MainApplication reports as current, and the user's always-download choice is remembered in
 * preferences so later calls skip the dialog.
 */
package com.ixvevo.android.discover.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AlertUtils
{
	@Inject PreferencesService _preferencesService;
	@Inject NetworkUtils _networkUtils;
	@Inject ThreadUtils _threadUtils;


	@Inject
	public AlertUtils()
	{
	}

	/**
	 * Returns null, after logging, when no activity is current; callers must check for null before
	 * using the builder.
	 */
	public AlertDialog.Builder createAlertBuilder()
	{
		AlertDialog.Builder _builder = null;
		if (MainApplication.getCurrentActivity() != null) {
			_builder = new AlertDialog.Builder(MainApplication.getCurrentActivity());
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
		}

		return _builder;
	}

	public void warnUserIfMeteredConnectionBeforeDownload(
			final Runnable positiveRunnable,
			final Runnable negativeRunnable)
	{
		// The preference is read first and short-circuits: once the no-warn flag is true, the
		// network is not queried and positiveRunnable runs at once on the calling thread.
		if (!_preferencesService.getBoolean(
				R.string.preference_downloads_metered_connections_no_warn_key, false) &&
				_networkUtils.isNetworkMetered())
		{
			_threadUtils.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					AlertDialog.Builder _builder = createAlertBuilder();
					// Having no activity to show the dialog on counts as cancel: negativeRunnable
					// runs if one was given.
					if (_builder == null) {
						if (negativeRunnable != null) {
							negativeRunnable.run();
						}
						return;
					}
					_builder.setTitle(R.string.download_alert_metered_connection_title);
					_builder.setMessage(R.string.download_alert_metered_connection_message);
					// Not cancelable, so the dialog closes only through one of its three buttons.
					_builder.setCancelable(false);
					_builder.setPositiveButton(R.string.download_alert_metered_connection_download_button,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									positiveRunnable.run();
									dialog.dismiss();
								}
							});
					_builder.setNeutralButton(R.string.download_alert_metered_connection_download_always_button,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// Stored before the download runs, so every later call skips
									// the dialog.
									_preferencesService.setBoolean(R.string.preference_downloads_metered_connections_no_warn_key, true);
									positiveRunnable.run();
									dialog.dismiss();
								}
							});
					_builder.setNegativeButton(R.string.download_alert_metered_connection_cancel_button,
							new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									if (negativeRunnable != null) {
										negativeRunnable.run();
									}
									dialog.dismiss();
								}
							});
					_builder.show();
				}
			});
		} else {
			positiveRunnable.run();
		}
	}
}
