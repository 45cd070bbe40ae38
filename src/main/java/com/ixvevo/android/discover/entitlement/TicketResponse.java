/*
 * Holds the ticket string and login flag read from a response, each keeping its default when
 * absent.
 */
package com.ixvevo.android.discover.entitlement;

public class TicketResponse {
	public String ticket = null;
	public boolean isLoggedIn = false;
}
