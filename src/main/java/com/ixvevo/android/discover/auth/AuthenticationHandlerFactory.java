/*
 * Singleton that pairs each new AuthenticationHandler with the injected LibraryModel, so the
 * fragment only supplies itself and its ISignInHandler.
 */
package com.ixvevo.android.discover.auth;

import com.ixvevo.android.discover.library.model.LibraryModel;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthenticationHandlerFactory
{

	@Inject
	LibraryModel _libraryModel;

	@Inject
	public AuthenticationHandlerFactory()
	{
	}

	public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment authFragment,
			ISignInHandler signInHandler)
	{
		return new AuthenticationHandler(authFragment, _libraryModel, signInHandler);
	}
}
