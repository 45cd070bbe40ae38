/*
 * Maps store information to the marketplace labels used in analytics. getDistributionChannel
 * classifies an installer package name, getAnalyticsMarketplace converts the library Marketplace
 * enum, and toString yields the label itself.
 */
package com.ixvevo.android.discover.analytics;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.library.model.Marketplace;

/**
 * Enum for each Marketplace. Intended to be used for analytic tracking.
 * 
 */
public enum AnalyticsMarketPlace {
	AMAZON_STORE("amazonStore"), 
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	/**
	 * NONE has an empty label. AnalyticsEventHelper's product string skips appending a marketplace
	 * whose label is empty, so NONE adds nothing there.
	 */
	NONE("");
	
	String _marketPlace;
	
	private AnalyticsMarketPlace(String marketPlace) {
		_marketPlace = marketPlace;
	}
	
	public String toString() {
		return _marketPlace;
	}
	
	/**
	 * @return {@link AnalyticsMarketPlace} the distribution channel of the application
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String packageName) {
		AnalyticsMarketPlace ret;

		if (Strings.isNullOrEmpty(packageName)) {
			ret = NONE;
		} else {
			// The prefixes are checked in this order. A non-empty name that matches none of them,
			// such as "com.example.store", falls through to OTHER_STORE.
			if (packageName.startsWith("com.android.vending")) {
				ret = ANDROID_STORE;
			} else if (packageName.startsWith("com.amazon.venezia")) {
				ret = AMAZON_STORE;
			} else if (packageName.startsWith("com.sec.android.app.samsungapps")) {
				ret = SAMSUNG_STORE;
			} else {
				ret = OTHER_STORE;
			}
		}

		return ret;
	}
	
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
		AnalyticsMarketPlace ret;
		
		if (marketplace == Marketplace.GOOGLE) {
			ret = AnalyticsMarketPlace.ANDROID_STORE;
		} else if (marketplace == Marketplace.AMAZON) {
			ret = AnalyticsMarketPlace.AMAZON_STORE;
		} else if (marketplace == Marketplace.SAMSUNG) {
			ret = AnalyticsMarketPlace.SAMSUNG_STORE;
		} else {
			// Unlike getDistributionChannel, an unrecognized or null marketplace yields NONE here,
			// not OTHER_STORE.
			ret = AnalyticsMarketPlace.NONE;
		}
		
		return ret;
	}

}
