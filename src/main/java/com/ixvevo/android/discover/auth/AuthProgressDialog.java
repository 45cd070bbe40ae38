/*
 * Shows an indeterminate progress spinner while a sign-in runs. Cancelling it with the back key
 * hands control back to the owning AuthenticationFragment.
 */
package com.ixvevo.android.discover.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.ixvevo.android.discover.R;

/**
 * Progress dialog shown by AuthenticationFragment while a sign-in is underway.
 */
public class AuthProgressDialog extends DialogFragment
{

	private AuthenticationFragment _fragment = null;

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(this.getResources().getString(R.string.AuthenticationActivity_ProgressDialogMessage));
		dialog.setIndeterminate(true);
		dialog.setCancelable(true);
		return dialog;
	}

	@Override
	public void onCancel(final DialogInterface dialog)
	{
		// setAuthFragment must have been called first. The fragment then detaches its sign-in
		// handler and resets its progress flag.
		_fragment.cleanupAfterDialog();
	}

	public void setAuthFragment(final AuthenticationFragment fragment)
	{
		this._fragment = fragment;
	}
}
