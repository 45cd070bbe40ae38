/*
 * Declares sign-in with identifier, password and domain, a signed-in query, logout, and a signal
 * for authentication changes.
 */
package com.ixvevo.android.discover.auth;

import com.ixvevo.android.discover.signal.Signal;

public interface AuthenticationProvider
{
    boolean authenticate(String userIdentifier, String userPassword, String userDomain) throws Exception;
    boolean isAuthenticated();
    void logout();

    Signal<Boolean> getAuthenticationChangedSignal();
}
