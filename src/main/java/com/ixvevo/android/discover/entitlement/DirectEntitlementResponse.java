/*
 * Sign-in outcome; -1 and nulls mean no server result was parsed.
 */
package com.ixvevo.android.discover.entitlement;

public class DirectEntitlementResponse {

	public int httpResponseCode = -1;
	public String token = null;
	public String errorCode = null;
}
