/*
 * Watches one input view's text and, after any edit, asks the owning authentication fragment to
 * clear the transient error this watcher was created for. It passes the view id, itself and the
 * error text, so the fragment knows which watcher and message the call concerns.
 */
package com.ixvevo.android.discover.auth;

import android.text.Editable;
import android.text.TextWatcher;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

public class ErrorClearingTextWatcher implements TextWatcher
{
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int myViewId, String errorText)
    {
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = errorText;

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    private String _errorText = null;
    private int _myViewId = -1;
    private AuthenticationFragment _authFragment = null;

    @Override
    public void afterTextChanged(Editable editable)
    {
        // This runs after every completed edit, not just the first one. The two other TextWatcher
        // callbacks do nothing, so this is the only path that clears the error.
        _authFragment.clearTransientError(_myViewId, this, _errorText);

        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Calling to remove TW for view ID [%d] with message [%s].", _myViewId, _errorText);
    }

    public String getErrorText()
    {
        return _errorText;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {
        /* Unsupported, do nothing. */
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
    {
        /* Unsupported, do nothing. */
    }
}
