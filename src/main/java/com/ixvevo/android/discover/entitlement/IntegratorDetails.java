/*
 * Holds one integrator's id and auth token, read from an integratorDetails element.
 */
package com.ixvevo.android.discover.entitlement;

public class IntegratorDetails {
	public String id = null;
	public String authToken = null;
}
