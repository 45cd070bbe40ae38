/*
 * Maps purchase categories between two string forms: a lower-case name that toString returns and
 * fromString matches case-insensitively after trimming, and a viewer notation that getPurchaseType
 * matches exactly. UNKNOWN holds null for both forms. An unmatched notation yields UNKNOWN, but an
 * unmatched or null name yields null from fromString.
 */
package com.ixvevo.android.discover.analytics;

import com.ixvevo.android.discover.model.Folio;

public enum PurchaseType {
	SINGLE("single", "receipt"),
	SUBSCRIPTION("subscription", "subscription"),
	FREE("free", "free"),
	EXTERNAL("external", "integrator"),
	PROMOTION("promotion", "promotion"),
	OTHER("other", "other"),
	UNKNOWN(null, null);

	String _purchaseType;
	String _viewerPurchaseTypeNotation;

	private PurchaseType(String purchaseType, String viewerPurchaseTypeNotation) {
		_purchaseType = purchaseType;
		_viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
	}

	public String toString() {
		return _purchaseType;
	}

	public String getViewerPurchaseTypeNotation() {
		return _viewerPurchaseTypeNotation;
	}

	/**
	 * A free folio is FREE whatever its entitlement type says.
	 */
	public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
		return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
	}

	public static PurchaseType getPurchaseType(String viewerNotation) {
		for(PurchaseType type : values()) {
			// UNKNOWN is skipped because its notation is null and calling equals on it would
			// throw. A null viewerNotation matches nothing and falls through to UNKNOWN.
			if(type != UNKNOWN && type._viewerPurchaseTypeNotation.equals(viewerNotation)) {
				return type;
			}
		}

		return UNKNOWN;
	}

	public static PurchaseType fromString(String value) {
		String typeName = value != null ? value.trim() : null;
		if (typeName != null) {
			for (PurchaseType purchaseType : values()) {
				if (typeName.equalsIgnoreCase(purchaseType.toString())) {
					return purchaseType;
				}
			}
		}
		return null;
	}
}
