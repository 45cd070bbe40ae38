/*
 * Injectable singleton that hands out a fresh AuthProgressDialog on each call.
 */
package com.ixvevo.android.discover.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory
{

	@Inject
	public AuthProgressDialogFactory()
	{
	}

	public AuthProgressDialog createAuthProgressDialog()
	{
		return new AuthProgressDialog();
	}
}
