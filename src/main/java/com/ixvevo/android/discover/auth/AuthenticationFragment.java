/*
 * Runs the sign-in dialog. It inflates the credential form, wires the sign-in button, the keyboard
 * done action and two optional web links, and passes the sign-in itself to an
 * AuthenticationHandler. A single error line shows one message at a time. Transient errors attach
 * ErrorClearingTextWatcher objects to the fields, tracked by view id, which call back into
 * clearTransientError. A separate AuthProgressDialog, looked up by its fragment tag, covers the
 * form during sign-in. The progressDialogShowing flag and the saved error texts let a recreated
 * dialog restore that state in onResume.
 */
package com.ixvevo.android.discover.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.UriUtils;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

/**
 * Sign-in dialog that collects the user's credentials and shows validation and sign-in errors.
 */
public class AuthenticationFragment extends DialogFragment
{

	/**
	 * These are filled in onAttach through the application graph, so none of them may be used
	 * before the fragment is attached.
	 */
	@Inject
	LibraryModel _libraryModel;
	@Inject
	AuthenticationHandlerFactory _authenticationHandlerFactory;
	@Inject
	AuthProgressDialogFactory _authProgressDialogFactory;
	@Inject
	NetworkUtils _networkUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	ExternalIntentHandler _externalIntentHandler;

	/**
	 * Inflated root of the form, set in onCreateDialog. Every field lookup below goes through it,
	 * so they all need onCreateDialog to have run.
	 */
	private View _view = null;
	/**
	 * Maps an EditText id to the watcher that clears that field's current transient error. The
	 * capacity of 2 matches the username and password fields.
	 */
	private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers = new SparseArray<ErrorClearingTextWatcher>(2);
	/**
	 * Set from showProgressDialog until cleanupAfterDialog. It is saved in the instance state so
	 * onResume can reconnect to a sign-in that is still underway.
	 */
	private boolean progressDialogShowing = false;
	/**
	 * Created in onCreateDialog, so the listeners, onPause and cleanupAfterDialog all depend on
	 * that having happened.
	 */
	private AuthenticationHandler _handler = null;

	private OnClickListener _forgotPasswordListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			// The URL is read again at click time. connectWebLink attaches this listener only when
			// the same key parsed to a URI with a scheme.
			Uri uri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	private OnClickListener _createAccountListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			Uri uri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
	};

	private OnClickListener _signInButtonClickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View v)
		{
			_handler.handleAuthentication();
		}
	};
	private OnEditorActionListener _doneButtonHandler = new OnEditorActionListener()
	{
		@Override
		public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
		{
			// Triggers on the keyboard's done action, or on an Enter key event that comes with
			// some other action id, such as one from a hardware keyboard.
			if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
			{
				_handler.handleAuthentication();
			}

			// This method returns whether the action was consumed. Since we've done all we're gonna do with it, it can
			// be
			// returned as false here.
			return false;
		}
	};

	@Override
	public void onAttach(final Activity activity)
	{
		// Injection happens right after the base attach and before onCreateDialog, which needs the
		// handler factory and the settings service.
		super.onAttach(activity);
		((MainApplication) activity.getApplicationContext()).getApplicationGraph().inject(this);
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(this.getResources().getString(R.string.AuthenticationActivity_Title));
		builder.setIcon(R.drawable.mag_color);

		ISignInHandler parent;
		// The handler signs in through the current activity when that activity implements
		// ISignInHandler, and is given null otherwise.
		if (MainApplication.getCurrentActivity() instanceof ISignInHandler )
		{
			parent = (ISignInHandler) MainApplication.getCurrentActivity();
		}
		else
		{
			parent = null;
		}
		_handler = _authenticationHandlerFactory.createAuthenticationHandler(this, parent);

		_view = getActivity().getLayoutInflater().inflate(R.layout.authentication, null);

		Button signInButton = (Button) _view.findViewById(R.id.AuthenticationActivity_SignInButton);
		signInButton.setOnClickListener(_signInButtonClickListener);

		EditText password = (EditText) _view.findViewById(R.id.AuthenticationActivity_PasswordText);
		password.setOnEditorActionListener(_doneButtonHandler);

		connectWebLink(R.id.AuthenticationActivity_ForgotPasswordText, "SignInUi/ForgotPasswordUrl",
				_forgotPasswordListener);
		connectWebLink(R.id.AuthenticationActivity_CreateAccountText, "SignInUi/CreateAccountUrl", _createAccountListener);

		// After recreation, this re-arms the error-clearing watchers for any saved error texts and
		// remembers that a progress dialog was up. onResume acts on that flag.
		if (savedInstanceState != null)
		{
			restoreTextWatchers(savedInstanceState);
			if (savedInstanceState.getBoolean("progressDialogShowing"))
			{
				progressDialogShowing = true;
			}
		}
		builder.setView(_view);

		Dialog dialog = builder.create();
		// pan the window when the keyboard shows rather than resizing it
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The network is checked on every resume, so an earlier network error is cleared once the
		// device is back online, or shown if it went offline.
		validateNetwork();

		EditText username = (EditText) _view.findViewById(R.id.AuthenticationActivity_UsernameText);
		// Leaving a field validates it, so an empty username or password is reported as soon as
		// focus moves away.
		username.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validateAuthIdInput();
				}
			}
		});

		EditText password = (EditText) _view.findViewById(R.id.AuthenticationActivity_PasswordText);
		password.setOnFocusChangeListener(new OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (!hasFocus)
				{
					validatePasswordInput();
				}
			}
		});

		// The progress dialog fragment survives recreation but not its fragment reference, so that
		// reference is set again first. The handler then either resubscribes to a running sign-in
		// or processes the result immediately.
		if (progressDialogShowing)
		{
			AuthProgressDialog authProgressDialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag(
					"AuthProgressDialog");
			authProgressDialog.setAuthFragment(this);

			Operation signInOperation = _libraryModel.getCurrentStateChangingOperation();
			// For example, a SignIn in any state other than FAILED makes the handler listen again.
			// A FAILED SignIn, or any other current operation, goes to the else branch.
			if (signInOperation instanceof SignIn
					&& signInOperation.getState() != OperationState.FAILED)
			{
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
				_handler.attach();
			}
			else
			{
				// If the operation is no longer underway, handle the authentication result immediately
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
				dismissDialog();
				// Passing null means a result that is not signed in is shown as invalid
				// credentials, since only a temporary ViewerException selects the unknown-error
				// text.
				_handler.respondToAuthentication((Throwable) null);
			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// add a bundle entry for each handled field
		for (int i = 0; i < _viewsWithTextWatchers.size(); ++i)
		{
			int editTextId = _viewsWithTextWatchers.keyAt(i);
			String errorText = _viewsWithTextWatchers.get(editTextId).getErrorText();
			outState.putString(Integer.toString(editTextId), errorText);
		}
		if (progressDialogShowing)
		{
			outState.putBoolean("progressDialogShowing", true);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Stops sign-in callbacks while paused. onResume reattaches if the progress flag is still
		// set.
		_handler.detach();
	}

	public String getAuthId()
	{
		EditText usernameEditText = (EditText) _view.findViewById(R.id.AuthenticationActivity_UsernameText);
		return usernameEditText.getText().toString();
	}

	public String getPassword()
	{
		EditText passwordEditText = (EditText) _view.findViewById(R.id.AuthenticationActivity_PasswordText);
		return passwordEditText.getText().toString();
	}

	/**
	 * The message is set only when the error line is empty, so an earlier error wins. The return
	 * value tells the caller whether its message is now the one showing.
	 */
	public boolean showError(final String error)
	{
		boolean errorAppended = false;
		TextView errorView = (TextView) _view.findViewById(R.id.AuthenticationActivity_ErrorMessage);
		if (errorView.getText() == null || errorView.getText().length() < 1)
		{
			errorView.setText(error);
			errorAppended = true;
		}
		return errorAppended;
	}

	/**
	 * Clears only when the line shows exactly this message, so an error placed by another check
	 * stays in place.
	 */
	public boolean clearError(final String message)
	{
		TextView error = (TextView) _view.findViewById(R.id.AuthenticationActivity_ErrorMessage);
		boolean isCleared = false;
		if (error.getText() != null && error.getText().equals(message))
		{
			error.setText("");
			isCleared = true;
		}
		return isCleared;
	}

	/**
	 * Clears whatever message is showing and queues removal of every tracked watcher from its
	 * field.
	 */
	public boolean clearError()
	{
		boolean isCleared = false;
		TextView error = (TextView) _view.findViewById(R.id.AuthenticationActivity_ErrorMessage);
		if (error.getText() != null && error.getText().length() > 0)
		{
			error.setText("");
			isCleared = true;
			for (int i = 0; i < _viewsWithTextWatchers.size(); ++i)
			{
				int editTextId = _viewsWithTextWatchers.keyAt(i);
				removeTextWatcher(editTextId, _viewsWithTextWatchers.get(editTextId));
			}
		}

		return isCleared;
	}

	/**
	 * Both fields are watched, so editing either one clears a credentials error. Nothing is
	 * watched when another error is already showing.
	 */
	public void showTransientError(final String message)
	{
		if (showError(message))
		{
			addClearingTextWatcher(R.id.AuthenticationActivity_UsernameText, message);
			addClearingTextWatcher(R.id.AuthenticationActivity_PasswordText, message);
		}
	}

	public void showTransientError(final String message, final int editTextId)
	{
		if (showError(message))
		{
			addClearingTextWatcher(editTextId, message);
		}
	}

	/**
	 * Called by a watcher. If its message was still the one showing, the watcher stops being
	 * tracked and is removed from its field on a later pass.
	 */
	public void clearTransientError(final int editTextId, final ErrorClearingTextWatcher currentWatcher,
			final String message)
	{
		if (clearError(message))
		{
			// remove and shred the text watcher
			_viewsWithTextWatchers.delete(editTextId);
			removeTextWatcher(editTextId, currentWatcher);
		}
	}

	/**
	 * An empty username shows the blank-username error tied to the username field. Whitespace
	 * counts as a value.
	 */
	public boolean validateAuthIdInput()
	{
		boolean isIdValid = true;
		EditText usernameEditText = (EditText) _view.findViewById(R.id.AuthenticationActivity_UsernameText);
		if (Strings.isNullOrEmpty(usernameEditText.getText().toString()))
		{
			isIdValid = false;
		}

		if (!isIdValid)
		{
			showTransientError(this.getResources().getString(R.string.AuthenticationActivity_BlankUsername),
					R.id.AuthenticationActivity_UsernameText);
		}

		return isIdValid;
	}

	/**
	 * Applies the same rule as validateAuthIdInput to the password, reading it through
	 * getPassword.
	 */
	public boolean validatePasswordInput()
	{
		boolean isValidPassword = false;
		String password = getPassword();
		if (password != null && password.length() > 0)
		{
			isValidPassword = true;
		}
		else
		{
			isValidPassword = false;
		}

		if (!isValidPassword)
		{
			showTransientError(this.getResources().getString(R.string.AuthenticationActivity_BlankPassword),
					R.id.AuthenticationActivity_PasswordText);
		}
		return isValidPassword;
	}

	/**
	 * When offline, the network message goes through showError, so it appears only if no other
	 * error is showing. When online, only that message is cleared and other errors stay.
	 */
	public boolean validateNetwork()
	{
		boolean isValidNetwork = true;

		String message = this.getResources().getString(R.string.AuthenticationActivity_NetworkUnavailableText);
		if (!_networkUtils.isOnline())
		{
			isValidNetwork = false;
			showError(message);
		}
		else
		{
			clearError(message);
		}
		return isValidNetwork;
	}

	/**
	 * The dialog is shown under the tag that dismissDialog and onResume look up, and the flag it
	 * sets is the one onSaveInstanceState persists.
	 */
	public void showProgressDialog()
	{
		AuthProgressDialog dialog = _authProgressDialogFactory.createAuthProgressDialog();
		dialog.setAuthFragment(this);
		dialog.show(getFragmentManager(), "AuthProgressDialog");
		progressDialogShowing = true;

		DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", dialog.toString());
	}

	/**
	 * Cleanup runs even when no dialog is found, so the handler is detached and the flag reset
	 * either way.
	 */
	public void dismissDialog()
	{
		AuthProgressDialog dialog = (AuthProgressDialog) getFragmentManager().findFragmentByTag("AuthProgressDialog");
		if (dialog != null)
		{
			dialog.dismiss();
		}
		else
		{
			DpsLog.i(DpsLogCategory.AUTH_VIEW, "dismissDialog was requested, but no dialog was found to dismiss.");
		}
		cleanupAfterDialog();
	}

	public void cleanupAfterDialog()
	{
		// stop receiving sign-in-related signals
		_handler.detach();
		progressDialogShowing = false;
	}

	private void restoreTextWatchers(final Bundle savedInstanceState)
	{
		restoreTextWatcher(savedInstanceState, R.id.AuthenticationActivity_UsernameText);
		restoreTextWatcher(savedInstanceState, R.id.AuthenticationActivity_PasswordText);
	}

	private void restoreTextWatcher(final Bundle savedInstanceState, final int editTextId)
	{
		String key = Integer.toString(editTextId);
		String errorText = savedInstanceState.getString(key);
		if (errorText != null)
		{
			addClearingTextWatcher(editTextId, errorText);
		}
	}

	private void addClearingTextWatcher(final int editTextId, final String message)
	{
		EditText editText = (EditText) _view.findViewById(editTextId);
		addClearingTextWatcherToView(editText, message);
	}

	/**
	 * The new watcher is added before any older one for the same field is removed, and that
	 * removal is posted, so both can be attached for a moment. The map then keeps only the new
	 * one.
	 */
	private void addClearingTextWatcherToView(final EditText editText, final String message)
	{
		ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, editText.getId(), message);
		editText.addTextChangedListener(textWatcher);

		// if there is already a text watcher here, remove it
		ErrorClearingTextWatcher oldWatcher = _viewsWithTextWatchers.get(editText.getId());
		if (oldWatcher != null)
		{
			removeTextWatcher(editText.getId(), oldWatcher);
			DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
					editText.getId(), message);
		}

		_viewsWithTextWatchers.put(editText.getId(), textWatcher);
	}

	/**
	 * Removal is posted to the view's queue instead of done at once, so it runs after the event
	 * currently being handled.
	 */
	private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher)
	{
		final EditText foundView = (EditText) _view.findViewById(editTextId);
		// get the view thread to run this
		foundView.post(new Runnable()
		{
			@Override
			public void run()
			{
				foundView.removeTextChangedListener(textWatcher);
				DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].",
						editTextId, textWatcher.getErrorText());
			}
		});
	}

	/**
	 * A link stays visible and clickable only when the configured string parses to a URI with a
	 * scheme. For example, a bare path with no scheme hides the link, as does a missing key or a
	 * parse failure.
	 */
	private void connectWebLink(final int viewId, final String configKey, final OnClickListener clickListener)
	{
		TextView textView = (TextView) _view.findViewById(viewId);
		String url = _settingsService.getString(configKey);
		if (url == null)
		{
			textView.setVisibility(View.GONE);
		}
		else
		{
			URI javaUri = null;
			try
			{
				javaUri = UriUtils.stringToJavaUri(url);
			}
			catch (URISyntaxException use)
			{
				DpsLog.w(DpsLogCategory.AUTHENTICATION, use,
						"unable to parse a valid URL from the text in the configuration file: %s", url);
			}

			if (javaUri != null && javaUri.getScheme() != null)
			{
				textView.setOnClickListener(clickListener);
			}
			else
			{
				textView.setVisibility(View.GONE);
			}
		}
	}
}
