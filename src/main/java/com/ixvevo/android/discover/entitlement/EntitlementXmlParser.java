/*
 * Turns XML bodies from the entitlement service into ticket and entitlement objects, and turns XML
 * error bodies into thrown exceptions. Each public method builds a pull parser on the given
 * stream, walks the children of the root element by name, skips unknown tags, and closes the
 * stream in a finally block, so callers cannot reuse the stream afterwards. The three throw
 * methods share parseError. They check endpoint-specific status and error code pairs, then fall
 * back to throwGenericEntitlementError for shared statuses, and finally throw an UNKNOWN_ERROR
 * exception when nothing matched. Many rejections are also logged through the injected
 * LoggingService before the throw.
 */
package com.ixvevo.android.discover.entitlement;

import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementException;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementsRetrievalException;
import com.ixvevo.android.discover.entitlement.exceptions.ReceiptRegistrationException;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.logging.LoggingService.ClientEvent;
import com.ixvevo.android.discover.logging.LoggingService.ClientEventErrorType;
import com.ixvevo.android.discover.logging.LoggingService.ClientEventPayload;
import com.ixvevo.android.discover.logging.LoggingService.ClientEventUnderlyingReason;
import com.ixvevo.android.discover.logging.LoggingServiceParameterBuilder;
import com.ixvevo.android.discover.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One instance is shared. It keeps no per-parse state because each method creates its own parser
 * from the stream it is given.
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {
	/**
	 * Held as Object but assigned strings; equals still compares by text because the call
	 * dispatches to String.equals.
	 */
	private static final Object VERIFICATION_FAILED;
	private static final Object PUBLICATION_CONFIGURATION;
	
	/**
	 * Set by the constructor and used only to build rejection log events.
	 */
	private LoggingService _loggingService = null;
	
	/**
	 * Holds the three fields read from an error body, and a missing element keeps its default. A
	 * body without httpStatus therefore leaves responseCode at 0, which matches no case in the
	 * switch statements below.
	 */
	private class ResponseError {
		public int responseCode = 0;
		public String errorCode = "";
		public String errorMessage = "";
	}
	
	static {
		VERIFICATION_FAILED = "VERIFICATION_FAILED";
		PUBLICATION_CONFIGURATION = "PUBLICATION_CONFIGURATION";
	}
	
	@Inject
	public EntitlementXmlParser(LoggingService ls) {
		_loggingService = ls;
	}
	
	/**
	 * Reads a response root with ticket and isLoggedIn children; a missing child leaves the
	 * TicketResponse field at null or false.
	 */
	public TicketResponse parseTicketResponse(InputStream is) throws EntitlementParserException {
		TicketResponse ticketResponse = new TicketResponse();
		
		try {
			XmlPullParser parser = createParser(is);
			
			parser.nextTag();
			// If the first tag is not response, require throws XmlPullParserException, which is
			// rethrown wrapped in EntitlementParserException.
			parser.require(XmlPullParser.START_TAG, null, "response");
			// The loop stops at the first end tag at this depth. Each handled child must therefore
			// leave the parser on its own end tag, or the root would be cut short.
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("ticket")) {
					ticketResponse.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				} else {
					// skipTag passes over unknown child elements so that only the named ones are
					// read.
					skipTag(parser);
				}
			}
		} catch (IOException ie) {
			throw new EntitlementParserException(ie);
			
		} catch (XmlPullParserException xppe) {
			throw new EntitlementParserException(xppe);
			
		} finally {
			// The stream is closed on success and on failure alike. An error while closing is
			// ignored so it cannot replace the result or the exception already in flight.
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// unable to close the stream
				}
			}
		}
		
		return ticketResponse;
	}
	
	/**
	 * Same walk as parseTicketResponse, but the root is entitlementsDetailsResponse and there are
	 * two extra list children.
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream is) throws EntitlementParserException {
		EntitlementsResponse eResponse = new EntitlementsResponse();
		// The TicketResponse is made up front so ticket and isLoggedIn can be set directly.
		// entitlements and integrators stay null, not empty, when their elements are absent.
		eResponse.ticketResponse = new TicketResponse();
		
		try {
			XmlPullParser parser = createParser(is);
			
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlementsDetailsResponse");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("ticket")) {
					eResponse.ticketResponse.ticket = readXmlTextNoFail(parser);
				} else if (name.equals("isLoggedIn")) {
					eResponse.ticketResponse.isLoggedIn = readTextAsBoolean(parser, false);
				} else if (name.equals("entitlements")) {
					eResponse.entitlements = parseEntitlements(parser);
				} else if (name.equals("integrators")) {
					eResponse.integrators = parseIntegrators(parser);
				} else {
					skipTag(parser);
				}
			}
		} catch (IOException ie) {
			throw new EntitlementParserException(ie);
			
		} catch (XmlPullParserException xppe) {
			throw new EntitlementParserException(xppe);
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// unable to close the stream
				}
			}
		}
		
		return eResponse;
	}
	
	/**
	 * Reads an error body from receipt registration and always ends by throwing; no path returns
	 * normally.
	 */
	public void throwReceiptRegistrationError(InputStream is) throws EntitlementException {
		ResponseError err = parseError(is);
		
		ClientEventPayload payload = new LoggingService.ClientEventPayload();
		payload.httpStatusCode = err.errorCode;
		LoggingServiceParameterBuilder loggingBuilder = _loggingService.createLogBuilder()
				.setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
				.setPayload(payload);
		
		// Receipt-specific pairs are checked first, and each match is logged with its reason and
		// thrown. For example, status 400 with INVALID_BROKER logs INVALID_BROKER and throws that
		// code. Status 400 with INVALID_TICKET breaks out here and is then thrown by
		// throwGenericEntitlementError.
		switch (err.responseCode) {
			case 400:
				if ("INVALID_PURCHASE".equals(err.errorCode)) {
					loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_PURCHASE).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_PURCHASE, err.errorMessage, true);
				} else if ("INVALID_BROKER".equals(err.errorCode)) {
					loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.INVALID_BROKER).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.INVALID_BROKER, err.errorMessage, true);
				} else if (PUBLICATION_CONFIGURATION.equals(err.errorCode)) {
					loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.PUBLICATION_CONFIGURATION).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.PUBLICATION_CONFIGURATION, err.errorMessage, true);
				}
				
				break;
				
			case 503:
				if ("STORE_DOWN".equals(err.errorCode)) {
					loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.CANNOT_CONTACT_STORE).send();
					throw new ReceiptRegistrationException(ViewerExceptionCode.STORE_DOWN, err.errorMessage, true);
				}
				
				break;
		}
		
		// Reached when no specific pair matched. The generic check may throw; if it returns, say
		// for status 502, the UNKNOWN_ERROR exception below is thrown without logging.
		throwGenericEntitlementError(err);
		throw new ReceiptRegistrationException(ViewerExceptionCode.UNKNOWN_ERROR, err.errorMessage);
	}
	
	/**
	 * Error path for entitlement retrieval. Only status 503 with VERIFICATION_FAILED is handled
	 * here, and that case is thrown without a log event.
	 */
	public void throwEntitlementsRetrievalError(InputStream is) throws EntitlementException {
		ResponseError err = parseError(is);
		
		switch (err.responseCode) {
			case 503:
				if (VERIFICATION_FAILED.equals(err.errorCode)) {
					throw new EntitlementsRetrievalException(ViewerExceptionCode.VERIFICATION_FAILED, err.errorMessage, true);
				}
				
				break;
		}
		
		throwGenericEntitlementError(err);
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, err.errorMessage);
	}
	
	/**
	 * Ticket errors have no specific codes, so they go straight to the generic check and then to
	 * an UNKNOWN_ERROR EntitlementsRetrievalException.
	 */
	public void throwTicketParseError(InputStream is) throws EntitlementException {
        ResponseError err = parseError(is);
		
		throwGenericEntitlementError(err);
		throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, err.errorMessage);
	}
	
	/**
	 * Throws for the statuses shared by all endpoints and returns normally for anything else,
	 * including 400 with an unlisted error code, which leaves the caller to throw its own
	 * fallback. The log builder is prepared up front, but only the 401, 404, 500 and 503 cases
	 * send it.
	 */
	private void throwGenericEntitlementError(ResponseError err) throws EntitlementException {
        ClientEventPayload payload = new LoggingService.ClientEventPayload();
        payload.httpStatusCode = err.errorCode;
        LoggingServiceParameterBuilder loggingBuilder = _loggingService.createLogBuilder()
                .setClientEvent(ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
                .setClientEventErrorType(ClientEventErrorType.ENTITLEMENT)
                .setPayload(payload);
		
		switch (err.responseCode) {
			case 400:
				if ("INVALID_TICKET".equals(err.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_TICKET, err.errorMessage, true);
				
				} else if ("INVALID_ARGUMENTS".equals(err.errorCode)) {
					throw new EntitlementException(ViewerExceptionCode.INVALID_ARGUMENTS, err.errorMessage, true);
				}
				
				break;
				
			case 401:
				loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.USER_NOT_SIGNED_IN).send();
				throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, err.errorMessage, false);
			
			case 404:
				loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.NOT_FOUND, err.errorMessage, true);
				
			case 500:
                loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, err.errorMessage, true);
			
			case 503:
                loggingBuilder.setClientEventUnderlyingReason(ClientEventUnderlyingReason.ENTITLEMENT_SERVICE_UNAVAILABLE).send();
				throw new EntitlementException(ViewerExceptionCode.SERVICE_UNAVAILABLE, err.errorMessage, true);
		}
	}
	
	/**
	 * Unlike the success parsers, this does not check the root element name, so any root whose
	 * children include httpStatus, errorCode or errorMessage is read. Parse and read failures
	 * become EntitlementException with UNKNOWN_ERROR and a fixed message, so the server's own
	 * message is not kept in that case.
	 */
	private ResponseError parseError(InputStream is) throws EntitlementException {
		ResponseError err = new ResponseError();
		
		try {
			XmlPullParser parser = createParser(is);
			
			parser.nextTag();
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				if (name.equals("httpStatus")) {
					// A non-numeric httpStatus makes Integer.parseInt throw NumberFormatException,
					// which none of the catch clauses here handle.
					err.responseCode = Integer.parseInt(readXmlTextNoFail(parser));
				} else if (name.equals("errorCode")) {
					err.errorCode = readXmlTextNoFail(parser);
				} else if (name.equals("errorMessage")) {
					err.errorMessage = readXmlTextNoFail(parser);
				} else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException xppe) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Unable to parse server error message");
			
		} catch (IOException ie) {
			throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "Trouble reading server error message");
			
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
					// unable to close the stream
				}
			}
		}
		
		return err;
	}
	
	/**
	 * Collects each entitlement child in document order; an empty entitlements element gives an
	 * empty list.
	 */
	private List<Entitlement> parseEntitlements(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "entitlements");
		
		List<Entitlement> entitlements = new ArrayList<Entitlement>();
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			if (parser.getName().equals("entitlement")) {
				entitlements.add(parseEntitlement(parser));
			} else {
				skipTag(parser);
			}
		}
		
		return entitlements;
	}
	
	private Entitlement parseEntitlement(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "entitlement");
		
		Entitlement entitlement = new Entitlement();
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("productId")) {
				entitlement.productId = readXmlTextNoFail(parser);
			} else if (name.equals("source")) {
				// The source element fills the type field.
				entitlement.type = readXmlTextNoFail(parser);
			} else if (name.equals("subscriberInfo")) {
				// subscriberInfo writes its fields into this same Entitlement rather than into a
				// nested object.
				parseSubscriberInfo(entitlement, parser);
			} else {
				skipTag(parser);
			}
		}
		
		return entitlement;
	}
	
	/**
	 * Same shape as parseEntitlements, but for integratorDetails children.
	 */
	private List<IntegratorDetails> parseIntegrators(XmlPullParser parser) throws XmlPullParserException, IOException {
		List<IntegratorDetails> integrators = new LinkedList<IntegratorDetails>();
		
		parser.require(XmlPullParser.START_TAG, null, "integrators");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			if (parser.getName().equals("integratorDetails")) {
				integrators.add(parseIntegratorDetails(parser));
				
			} else {
				skipTag(parser);
			}
		}
		
		return integrators;
	}
	
	private IntegratorDetails parseIntegratorDetails(XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "integratorDetails");
		
		IntegratorDetails integratorDetails = new IntegratorDetails();
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("integratorId")) {
				integratorDetails.id = readXmlTextNoFail(parser);
			} else if (name.equals("authToken")) {
				integratorDetails.authToken = readXmlTextNoFail(parser);
			} else {
				skipTag(parser);
			}
		}
		
		return integratorDetails;
	}
	
	/**
	 * Fills subscriberId and subscriberType from id and type children; a field is left unchanged
	 * when its child is absent.
	 */
	private void parseSubscriberInfo(Entitlement e, XmlPullParser parser) throws XmlPullParserException, IOException {
		parser.require(XmlPullParser.START_TAG, null, "subscriberInfo");
		
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("id")) {
				e.subscriberId = readXmlTextNoFail(parser);
			} else if (name.equals("type")) {
				e.subscriberType = readXmlTextNoFail(parser);
			} else {
				skipTag(parser);
			}
		}
	}
}
