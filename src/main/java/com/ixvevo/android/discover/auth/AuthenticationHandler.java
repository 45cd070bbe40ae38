/*
 * Drives a sign-in attempt for an AuthenticationFragment. It validates the form, shows the
 * progress dialog, subscribes to the library model and asks the ISignInHandler to sign in. When
 * the model reports a change to its current operation and that operation is a SignIn, the change
 * handler subscribes once to the SignIn's work-done signal. That handler moves to the UI thread
 * and calls respondToAuthentication. attach and detach go in pairs, because detach removes both
 * subscriptions.
 */
package com.ixvevo.android.discover.auth;

import android.app.Activity;

import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;

import java.util.List;

/**
 * Handler which starts the sign-in for the AuthenticationFragment dialog and responds to its result.
 */
public class AuthenticationHandler
{

	private final AuthenticationFragment _authFragment;
	private final ISignInHandler _signInHandler;
	private final LibraryModel _libraryModel;

	protected AuthenticationHandler(AuthenticationFragment authFragment, LibraryModel libraryModel,
			ISignInHandler signInHandler)
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
		// Only the fragment is checked. libraryModel and signInHandler are stored as given.
		if (authFragment == null)
		{
			throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null AuthenticationFragment");
		}
		_authFragment = authFragment;
		_libraryModel = libraryModel;
		_signInHandler = signInHandler;
	}

	public void handleAuthentication()
	{
		// Any earlier error is cleared first so each check can show its own message. The && chain
		// stops at the first failure, so only one error appears.
		_authFragment.clearError();
		if (_authFragment.validateNetwork() && _authFragment.validateAuthIdInput() && _authFragment.validatePasswordInput())
		{
			_authFragment.showProgressDialog();
			// Attaching before calling signIn ensures the model's change to the new SignIn
			// operation is heard.
			attach();
			_signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
		}
	}

	public void attach()
	{
		_libraryModel.getChangedSignal().add(_changeHandler);
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
	}

	public void detach()
	{
		DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
		// stop receiving sign-in-related messages
		_libraryModel.getChangedSignal().remove(_changeHandler);
		// Only the operation that is current now is checked, so the work-done subscription is
		// removed only while its SignIn is still current.
		Operation operation = _libraryModel.getCurrentStateChangingOperation();
		if (operation instanceof SignIn)
		{
			((SignIn) operation).getWorkDoneSignal().remove(_signInDoneHandler);
		}
	}

	/**
	 * Dismisses the progress dialog, then closes the sign-in dialog if signed in or shows an error otherwise.
	 * @param throwable throwable that was thrown (if any) from during authentication
	 */
	public void respondToAuthentication(final Throwable throwable)
	{
		_authFragment.dismissDialog();
		// Signed-in state decides success, not the throwable. The throwable only chooses the
		// message: a temporary ViewerException gives the unknown-error text, and anything else,
		// including null, gives invalid credentials.
		if (_libraryModel.isSignedIn())
		{
			_authFragment.dismiss();
		}
		else
		{
			if (throwable instanceof ViewerException && ((ViewerException) throwable).temporary)
			{
				_authFragment.showTransientError(_authFragment.getResources().getString(R.string.AuthenticationActivity_UnknownError));
			}
			else
			{
				_authFragment.showTransientError(_authFragment.getResources().
						getString(R.string.AuthenticationActivity_InvalidCredentials));
			}
		}
		// stop receiving sign-in-related messages
		detach();
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
			new Signal.Handler<List<PropertyChange<LibraryModel>>>()
			{
				@Override
				public void onDispatch(final List<PropertyChange<LibraryModel>> changes)
				{
					for (PropertyChange<LibraryModel> change : changes)
					{
						// Only changes to the current operation matter here. addOnce makes the
						// work-done handler fire at most once per subscription.
						if (change.getPropertyName().equals("currentStateChangingOperation"))
						{
							Operation operation = _libraryModel.getCurrentStateChangingOperation();
							if (operation instanceof SignIn)
							{
								((SignIn) operation).getWorkDoneSignal().addOnce(_signInDoneHandler);
							}
						}
					}
				}
			};

	private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(final Operation<Void> dispatchParameter)
		{
			final Throwable throwable = dispatchParameter.getThrowable();
			// The fragment could have been detached while signing in
			final Activity activity = _authFragment.getActivity();
			// With no activity there is no UI thread to post to, so the result is dropped.
			if (activity == null)
				return;
			// update the UI on the UI thread
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					respondToAuthentication(throwable);
				}
			});
		}
	};
}
