/*
 * Cancelable operation that signs in by passing the stored username, password and store token to
 * the injected AuthenticationProvider. postConstruct makes the injected library model the
 * operation's owner, so injection must come before it.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.library.model.LibraryModel;

import javax.inject.Inject;

public class SignIn extends Operation<Void> {

	@Inject
	AuthenticationProvider _authenticationProvider;
	@Inject
	LibraryModel _libraryModel;
	
	private String _username;
	private String _password;
	private String _token;

	protected SignIn(String username, String password, String storeToken) {
		super(true);
		this._username = username;
		this._password = password;
		this._token = storeToken;
		_isCancelable = true;
	}
	
	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable {
		_authenticationProvider.authenticate(_username, _password, _token); 
	}
	
}
