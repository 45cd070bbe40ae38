/*
 * Starts a sign-in for an identifier and password and returns the SignIn operation object.
 */
package com.ixvevo.android.discover.auth;

import com.ixvevo.android.discover.library.operation.SignIn;

public interface ISignInHandler
{
    SignIn signIn(String userIdentifier, String userPassword);
}
