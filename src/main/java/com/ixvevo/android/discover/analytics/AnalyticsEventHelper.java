package com.ixvevo.android.discover.analytics;

import android.content.Context;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * Class to hold the methods which are needed to be invoked from different places for a particular type of event
 */
public class AnalyticsEventHelper {
	/**
	 * Separates the levels in both the page name and the event context.
	 */
	private static final String EVENT_CONTEXT_DELIMETER = " | ";

	/**
	 * Limits are in UTF-8 bytes, not characters; see trim.
	 */
	private static final int EVENT_CONTENT_TITLE_BYTE_LIMIT = 10;
	private static final int EVENT_FOLIO_TITLE_BYTE_LIMIT = 27;
	private static final int EVENT_CHILD_TITLE_BYTE_LIMIT = 25;
	private static final int EVENT_CHILD_ID_BYTE_LIMIT = 3;

	/**
	 * Returns a ; delimited list of products, e.g.: "folio;com.example.folio.amazonStore"
	 * or "folio;com.example.folio.gold.amazonStore;1;4.99"
	 * 
	 * This is used for the products when sending a Folio Purchase Event.
	 *
	 * @param event which contains purchase type, purchase price,
	 * product id, marketplace, and number of units.
	 * 
	 * @return String A ; delimited list of products.
	 */
	public static String getProductsString(TrackEvent event) {
		// Stays null for any event that is neither a purchase start nor a purchase complete.
		String ret = null;

		if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
			ret = String.format(Locale.US, "%s;%s",
					event.purchaseType,
					event.productId);

			// A marketplace whose string is empty, such as NONE, adds no suffix.
			if ((event.marketplace != null) && !Strings.isNullOrEmpty(event.marketplace.toString())) {

				ret = String.format(Locale.US, "%s.%s",
						ret,
						event.marketplace.toString());
			}

			if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
				// Example: "folio;com.x.gold.amazonStore" with 1 unit and price "4.99" gives
				// "folio;com.x.gold.amazonStore;1;4.99". A null price gives a trailing empty
				// field.
				ret = String.format(Locale.US, "%s;%d;%s",
						ret,
						event.units,
						Strings.nullToEmpty(event.price));
			}
		}

		return ret;
	}

	public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
		// Example: "4990000" gives 4.99. A null or non-numeric string throws from parseDouble.
		double priceAmount = Double.parseDouble(priceAmountMicros) / 1000000;

		// Up to six decimals without trailing zeros, so 1000000 micros formats as "1".
		DecimalFormat df = new DecimalFormat("#.######", DecimalFormatSymbols.getInstance(Locale.US));
		return df.format(priceAmount);
	}

	/**
	 * Method needed to determine the locale of a formatted price string.
	 * If a locale is not found for this formatted string it will just use the application default.
	 * The implementation is based on the possibility that the formatted price could start with the currency symbol.
	 * 
	 * @param formattedPrice
	 * 
	 * @return Locale of the formatted string
	 */
	private static Locale getLocaleOfFormattedPrice(String formattedPrice) {
		Context context = MainApplication.getAppContext();
		Locale fallbackLocale = context.getResources().getConfiguration().locale;

		if (formattedPrice != null) {
			// Strips digits, '.', ',', whitespace and '+' so that only the symbol is left, e.g.
			// "US$29.99" -> "US$".
			String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]","");   //keep non numeric characters

			for (Locale locale : NumberFormat.getAvailableLocales()) {
				Currency currency = NumberFormat.getCurrencyInstance(locale).getCurrency();

				// The first locale in iteration order wins when several share a symbol such as
				// "$". The symbol is checked both as written in that locale and in the default
				// locale.
				if ((currency.getSymbol(locale).equals(currencySymbol)) ||
					(currency.getSymbol().equals(currencySymbol))) {
					return locale;
				}
			}

			//if no locale found log this case and fallback into the DEFAULT locale using this app context
			DpsLog.e(DpsLogCategory.ANALYTICS,"Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.",formattedPrice,fallbackLocale.toString());
		} 

		// A null price returns the fallback without logging.
		return fallbackLocale;
	}

	/**
	 * Method needed to get the ISO 4217 currency code from a formatted price string.
	 * The currency code is determined by trying to find the locale format based on the formatted price string.
	 * If no locale is detected from the formatted price, then the application default locale is used to obtain the currency code.
	 * 
	 * @param formattedPrice
	 * 
	 * @return A currency code according to ISO 4217 standard
	 */
	public static String getCurrencyCodeFromFormattedPrice(String formattedPrice) {
		Locale locale = getLocaleOfFormattedPrice(formattedPrice);
		return NumberFormat.getCurrencyInstance(locale).getCurrency().getCurrencyCode();
	}

	/**
	 * Method needed to strip off the currency symbol and currency separators (",") from formatted price.
	 * The implementation is based on the possibility that the formatted price could start with the currency symbol.
	 * 
	 * @param formattedPrice
	 * 
	 * @return The the price without currency symbol, e.g. US$29.99 -> 29.99, $198,00 -> 198.00
	 */
	public static String getPriceFromFormattedPrice(String formattedPrice) {
		String ret = null;

		if (formattedPrice != null) {
			String priceString = formattedPrice.trim();

			String currencySymbol = priceString.replaceAll("[0-9.,\\s+]","");   //keeps non numeric characters

			// With no symbol left, currencySymbol is "" and indexOf returns 0, so the whole string
			// is kept.
			int indexOfCurSym = priceString.indexOf(currencySymbol);

			if (indexOfCurSym == 0) {
				ret = priceString.substring(currencySymbol.length(), priceString.length()).trim();
			} else {
				// A trailing symbol: "29,99 €" has the symbol at 6, giving "29,99", which becomes
				// "29.99" below.
				ret = priceString.substring(0, indexOfCurSym).trim();
			}

			//When both separators are present, the last one is the decimal separator and the other groups digits
			if (ret.contains(",") && ret.contains(".")) {
				ret = ret.replace(ret.lastIndexOf(',') > ret.lastIndexOf('.') ? "." : ",", "");
			}

			//We don't want to know about several currency separators, so just replace all of them
			ret = ret.replaceAll(",", ".");
		}

		return ret;
	}

	/**
	 * Provides a convenience method for obtaining the orientation when a folio is trying to force an orientation.
	 * 
	 * @param supportedOrientations
	 * @param baseOrientation
	 * 
	 * @return Orientation to be used
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations supportedOrientations, AnalyticsOrientation baseOrientation) {
		AnalyticsOrientation ret = baseOrientation;

		if ( supportedOrientations == SupportedOrientations.LANDSCAPE_ONLY ) {
			// Only the axis is forced; the flip state of the base is kept, e.g. PORTRAIT_FLIPPED
			// with LANDSCAPE_ONLY gives LANDSCAPE_FLIPPED. OTHER is not flipped, so it becomes the
			// plain orientation.
			ret = baseOrientation.isFlipped() ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
		} else if ( supportedOrientations == SupportedOrientations.PORTRAIT_ONLY ) {
			ret = baseOrientation.isFlipped() ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
		}

		return ret;
	}

	/**
	 * Enriches the event with the Network and Orientation info from the cachedEvent.
	 * 
	 * @param event
	 * @param cachedEvent
	 */
	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent event, TrackEvent cachedEvent) {
		event.networkStatus = cachedEvent.networkStatus;
		
		// Only the first event type is checked, so eventTypes must not be empty.
		if (TrackEventType.isFolioRelatedEvent(event.eventTypes.get(0))) {
			event.orientation = getOrientationForFolio(event.folioSupportedOrientations, cachedEvent.orientation);
		} else {
			event.orientation = cachedEvent.orientation;
		}
	}

	/**
	 * This will build the page name for a tracking event.
	 *
	 * @param event to build the page name for.
	 */
	public static String getOmniturePageName(TrackEvent event) {
		String ret = event.getName();

		if (!Strings.isNullOrEmpty(event.folioName)) {
			ret += EVENT_CONTEXT_DELIMETER+event.folioName;

			// The stack title takes precedence over the stack id. Neither is added without a folio
			// name, and nothing here is byte-trimmed.
			if (!Strings.isNullOrEmpty(event.stackTitle)) {
				ret += EVENT_CONTEXT_DELIMETER+event.stackTitle;
			} else if (!Strings.isNullOrEmpty(event.stackId)) {
				ret += EVENT_CONTEXT_DELIMETER+event.stackId;
			}
		}

		return ret;
	}

	/**
	 * Builds the context for a tracking event.
	 * The context has a hierarchy that is based on the order of the contentId, folioName, stackTitle/stackId, screenId, overlayName.
	 * Also this context string has delimeters between each value, as well as byte limits defined for every value.
	 *
	 * @param trackEvent which provides the information to build the context string
	 *
	 * @return String The context string
	 */
	public static String getEventContext(TrackEvent trackEvent) {
		String ret = null;
		boolean hasFullHierarchy = true; //By default this assumes the hierarchy is by default full

		String contentId = trackEvent.eventTypes.get(0).getShortEventName();

		// Returns null when the short event name is null or empty, whatever the other fields hold.
		if ((contentId != null) && (contentId.length() > 0)) {
			contentId = trim(contentId, EVENT_CONTENT_TITLE_BYTE_LIMIT);
			ret = contentId;

			if (!Strings.isNullOrEmpty(trackEvent.folioName)) {
				ret += EVENT_CONTEXT_DELIMETER+trim(trackEvent.folioName, EVENT_FOLIO_TITLE_BYTE_LIMIT);

				if (!Strings.isNullOrEmpty(trackEvent.stackTitle)) {
					ret += EVENT_CONTEXT_DELIMETER+trim(trackEvent.stackTitle, EVENT_CHILD_TITLE_BYTE_LIMIT);
				} else if (!Strings.isNullOrEmpty(trackEvent.stackId)) {
					ret += EVENT_CONTEXT_DELIMETER+trim(trackEvent.stackId, EVENT_CHILD_TITLE_BYTE_LIMIT);
				} else {
					hasFullHierarchy = false;
				}

				// Screen and overlay are added only when a stack title or stack id was present, so
				// the levels never skip one.
				if (hasFullHierarchy) {
					if (!Strings.isNullOrEmpty(trackEvent.screenId)) {
						ret += EVENT_CONTEXT_DELIMETER+trim(trackEvent.screenId, EVENT_CHILD_ID_BYTE_LIMIT);
					}

					if (!Strings.isNullOrEmpty(trackEvent.overlayName)) {
						ret += EVENT_CONTEXT_DELIMETER+trim(trackEvent.overlayName, EVENT_CHILD_TITLE_BYTE_LIMIT);
					}
				}
			}
		}

		return ret;
	}

	/**
	 * Trims the value so that its UTF-8 encoding fits into the given number of bytes,
	 * without splitting a multi-byte character.
	 *
	 * @param value string to trim
	 * @param byteLimit maximum number of UTF-8 bytes
	 *
	 * @return the trimmed string, or an empty string if UTF-8 is not supported
	 */
	private static String trim(String value, int byteLimit) {
		try {
			int charCount = 0;
			byte[] bytes = value.getBytes("UTF-8");

			// Strings already within the limit are returned unchanged.
			if (bytes.length > byteLimit) {
				int byteCount = 0;

				//Step over whole characters using the length encoded in each lead byte
				do {
					// byteCount never exceeds byteLimit before this read, and byteLimit is below
					// bytes.length, so the index stays in range.
					if ((bytes[byteCount] & 0x80) == 0) {
						byteCount++;
					} else if ((bytes[byteCount] & 0xe0) == 0xc0) {
						byteCount += 2;
					} else if ((bytes[byteCount] & 0xf0) == 0xe0) {
						byteCount += 3;
					} else {
						byteCount += 4;
						// A four-byte character is a surrogate pair, two Java chars.
						if (byteCount <= byteLimit) {
							charCount++;
						}
					}

					if (byteCount <= byteLimit) {
						charCount++;
					}
				} while (byteCount <= byteLimit);

				// Example: "aéb" is 4 bytes. With limit 2, 'a' ends at 1 and 'é' would end at 3,
				// so the result is "a".
				value = value.substring(0, charCount);
			}
		} catch (UnsupportedEncodingException e) {
			value = "";
		}

		return value;
	}
	
	/**
	 * Checks if the input eventId, is one of the events which has some data
	 * being persisted for it and hence the event should be persisted and
	 * not dispatched directly
	 * 
	 * @param eventId
	 *            id of the event being checked
	 * @return true, if the eventId matches any of the events with persisted
	 *         data, false otherwise
	 */
	public static boolean isPersistedData(int eventId) {
		boolean doesEventContainPersistedData = false;

		// Only the ids listed below return true; every other id returns false.
		switch (eventId) {
			case 2:
			case 30:
			case 18:
			case 3:
			case 33:
			case 42:
			case 25:
				doesEventContainPersistedData = true;
				break;
		}

		return doesEventContainPersistedData;
	}
}
