/*
 * Checked exception that wraps the cause of an entitlement parsing failure.
 */
package com.ixvevo.android.discover.entitlement;

public class EntitlementParserException extends Exception {

	private static final long serialVersionUID = 1L;

	public EntitlementParserException(Throwable throwable) {
		super(throwable);
	}
}
