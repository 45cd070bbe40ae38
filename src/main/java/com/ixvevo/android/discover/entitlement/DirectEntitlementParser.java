/*
 * Builds the XML credentials body for a sign-in request and reads the sign-in reply XML into a
 * DirectEntitlementResponse, using the pull-parser helpers it inherits from BaseXmlParser.
 * DirectEntitlementService calls createCredentialsPayload before sending and parseSignInResponse
 * on a successful reply. Any I/O, XML or number failure during parsing is wrapped in
 * DirectEntitlementParserException.
 */
package com.ixvevo.android.discover.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.ixvevo.android.discover.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
public class DirectEntitlementParser extends BaseXmlParser {

	@Inject
	DirectEntitlementParser() {
	}
	
	public String createCredentialsPayload(String emailAddress, String password) throws DirectEntitlementParserException
	{
		// Content escaping replaces markup characters, so a password such as a<b is written as
		// a&lt;b and cannot break out of its element.
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		String xmlTemplate = "<credentials><emailAddress>%s</emailAddress><password>%s</password></credentials>";
		
		// A null Locale makes String.format apply no localization, and null inputs become empty
		// elements rather than the text null.
		return String.format((Locale) null, xmlTemplate,
				escaper.escape((emailAddress == null) ? "" : emailAddress),
				escaper.escape((password == null) ? "" : password));
	}

	public DirectEntitlementResponse parseSignInResponse(InputStream xmlStream) throws DirectEntitlementParserException {

		DirectEntitlementResponse response = new DirectEntitlementResponse();

		if (xmlStream != null) {

			try {
				XmlPullParser parser = createParser(xmlStream);

				while(parser.next() != XmlPullParser.END_TAG) {

					if (parser.getEventType() == XmlPullParser.START_TAG) {

						String name = parser.getName();

						if (name.equals("result")) {
							// A missing or non-numeric httpResponseCode attribute makes parseInt
							// throw NumberFormatException, which the catch below wraps.
							response.httpResponseCode = Integer.parseInt(parser.getAttributeValue(null, "httpResponseCode"));
							response.errorCode = parser.getAttributeValue(null, "errorCode");
						} else if (name.equals("authToken")) {
							response.token = readXmlTextNoFail(parser);
						} else {
							skipTag(parser);
						}
					}
				}

			} catch (IOException e) {
				throw new DirectEntitlementParserException( e );
			} catch (XmlPullParserException e) {
				throw new DirectEntitlementParserException( e );
			} catch (NumberFormatException e) {
				throw new DirectEntitlementParserException( e );
			} finally {
				// The stream is closed on every path, including after a parse error; close
				// failures are ignored so they cannot replace the result or the wrapped exception.
				if (xmlStream != null) {
					try {
						xmlStream.close();
					} catch (Exception e) {
						// eat this.
					}
				}
			}
		}
		// A null stream returns the defaults: httpResponseCode -1 with a null token and error
		// code.
		return response;
	}
}
