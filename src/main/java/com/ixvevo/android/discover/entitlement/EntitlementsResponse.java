/*
 * Holds a parsed entitlements details response: the ticket state plus the entitlement and
 * integrator lists, each null until set.
 */
package com.ixvevo.android.discover.entitlement;

import java.util.List;

public class EntitlementsResponse {
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
