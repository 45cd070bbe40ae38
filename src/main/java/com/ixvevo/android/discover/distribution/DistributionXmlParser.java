/*
 * Turns the distribution server's XML responses into descriptor objects. Each public entry point
 * opens a pull parser on the stream, steps to the root element and checks it where needed. Three
 * of them hand every folio element to parseFolio. parseFolio reads sections inline and passes
 * articles to parseArticle. Small converters turn attribute strings into numbers, versions,
 * booleans, dates and enum values and return null when the attribute is missing. Pull-parser, date
 * and number errors from the folio readers reach callers as IOException.
 */
package com.ixvevo.android.discover.distribution;

import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.model.DistributionState;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.DownloadPriority;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.utils.BaseXmlParser;
import com.ixvevo.android.discover.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses distribution server XML. A folio is a {@code <folio>} element whose attributes are named
 * like the FolioDescriptor fields, with {@code <section>} and {@code <article>} children whose
 * attributes are named like the SectionDescriptor and ArticleDescriptor fields. A missing attribute
 * leaves its field null. Every public method closes the stream it is given.
 */
@Singleton
public class DistributionXmlParser extends BaseXmlParser {

	/**
	 * No-argument constructor for the injector; the class has no fields of its own, so each call
	 * works only on its own stream and parser.
	 */
	@Inject
	public DistributionXmlParser() {
	}

	/**
	 * Reads {@code <folios><folio/>*</folios>}; an empty list when there are none.
	 */
	public List<FolioDescriptor> parseFolios(InputStream is) throws IOException {
		// Created before the try, so a bare folios root with no folio children returns an empty
		// list rather than null.
		List<FolioDescriptor> descriptors = new ArrayList<FolioDescriptor>();
		try {
			XmlPullParser parser = createParser(is);
			// nextTag steps over the prolog and any leading whitespace to the root start tag;
			// require then throws XmlPullParserException unless it is folios, and that becomes an
			// IOException below.
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "folios");
			// Each child is consumed through its own end tag by parseFolio or skipTag, so the
			// first END_TAG seen here is the root's end tag and ends the loop.
			while (parser.next() != XmlPullParser.END_TAG) {
				// Text events between children, such as indentation, are stepped over.
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("folio")) {
					descriptors.add(parseFolio(parser));
				} else {
					// Elements other than folio are skipped together with their subtrees, so they
					// do not stop the list.
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException | ParseException | IllegalArgumentException e) {
			// IllegalArgumentException also covers NumberFormatException.
			throw new IOException(e);
		} finally {
			close(is);
		}
		return descriptors;
	}

	/**
	 * Reads a manifest or metadata document, whose root is a single {@code <folio>}.
	 */
	public FolioDescriptor parseFolioDocument(InputStream is) throws IOException {
		try {
			XmlPullParser parser = createParser(is);
			// No require here; parseFolio itself throws unless the root is a folio element.
			parser.nextTag();
			return parseFolio(parser);
		} catch (XmlPullParserException | ParseException | IllegalArgumentException e) {
			// IllegalArgumentException also covers NumberFormatException.
			throw new IOException(e);
		} finally {
			close(is);
		}
	}

	/**
	 * Reads {@code <entitlement downloadCompleteNonce="N"><folio/></entitlement>}.
	 */
	public EntitlementVerificationResponse parseEntitlementVerification(InputStream is) throws IOException {
		EntitlementVerificationResponse response = new EntitlementVerificationResponse();
		try {
			XmlPullParser parser = createParser(is);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "entitlement");
			// Read while the parser is still on the root's start tag, which holds the attributes;
			// null when the attribute is absent.
			response.downloadCompleteNonce = parser.getAttributeValue(null, "downloadCompleteNonce");
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("folio")) {
					// If several folio children appear, the last one read is kept; with none,
					// folioDescriptor stays null.
					response.folioDescriptor = parseFolio(parser);
				} else {
					skipTag(parser);
				}
			}
		} catch (XmlPullParserException | ParseException | IllegalArgumentException e) {
			// IllegalArgumentException also covers NumberFormatException.
			throw new IOException(e);
		} finally {
			close(is);
		}
		return response;
	}

	/**
	 * Reads {@code <result>true|false</result>}; anything but "true" is false.
	 */
	public boolean parseResult(InputStream is) throws IOException {
		// Only pull-parser errors are wrapped here; a failure reading the stream is already an
		// IOException and passes through as it is.
		try {
			XmlPullParser parser = createParser(is);
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "result");
			return readTextAsBoolean(parser);
		} catch (XmlPullParserException e) {
			throw new IOException(e);
		} finally {
			close(is);
		}
	}

	/**
	 * Expects the parser on a folio start tag and leaves it on the matching end tag, so a caller's
	 * loop goes on with the next sibling.
	 */
	private FolioDescriptor parseFolio(XmlPullParser parser) throws XmlPullParserException, IOException, ParseException {
		parser.require(XmlPullParser.START_TAG, null, "folio");

		FolioDescriptor fd = new FolioDescriptor();
		fd.id = parser.getAttributeValue(null, "id");
		fd.productId = parser.getAttributeValue(null, "productId");
		fd.issueId = parser.getAttributeValue(null, "issueId");
		// Number attributes go through Integer.valueOf or Long.valueOf, so a non-numeric value
		// such as "abc" throws NumberFormatException, which the public methods wrap in
		// IOException.
		fd.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
		fd.formatVersion = toVersion(parser.getAttributeValue(null, "formatVersion"));
		fd.targetViewerVersion = toVersion(parser.getAttributeValue(null, "targetViewerVersion"));
		String value = parser.getAttributeValue(null, "targetDimensions");
		// Enum-like values are parsed only when the attribute is present; otherwise the field
		// stays null.
		fd.targetDimensions = (value != null) ? TargetDimension.fromString(value) : null;
		value = parser.getAttributeValue(null, "orientation");
		fd.orientation = (value != null) ? SupportedOrientations.fromString(value) : null;
		fd.isRightBinding = toBoolean(parser.getAttributeValue(null, "isRightBinding"));
		fd.magazineTitle = parser.getAttributeValue(null, "magazineTitle");
		fd.folioNumber = parser.getAttributeValue(null, "folioNumber");
		fd.description = parser.getAttributeValue(null, "description");
		// Dates go through the base parser's parseDateString; a ParseException propagates out and
		// the public methods wrap it.
		fd.date = parseDateString(parser.getAttributeValue(null, "date"));
		fd.coverDate = parseDateString(parser.getAttributeValue(null, "coverDate"));
		fd.lastUpdated = parseDateString(parser.getAttributeValue(null, "lastUpdated"));
		fd.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
		fd.isFree = toBoolean(parser.getAttributeValue(null, "isFree"));
		fd.price = parser.getAttributeValue(null, "price");
		fd.hasSections = toBoolean(parser.getAttributeValue(null, "hasSections"));
		fd.landscapePreviewVersion = toInteger(parser.getAttributeValue(null, "landscapePreviewVersion"));
		fd.portraitPreviewVersion = toInteger(parser.getAttributeValue(null, "portraitPreviewVersion"));
		fd.subpath = parser.getAttributeValue(null, "subpath");
		fd.filter = parser.getAttributeValue(null, "filter");
		value = parser.getAttributeValue(null, "distributionState");
		fd.distributionState = (value != null) ? DistributionState.fromString(value) : null;

		// Same child loop as in parseFolios: text is stepped over and each child is consumed whole
		// before the next one.
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("section")) {
				SectionDescriptor sd = new SectionDescriptor();
				sd.name = parser.getAttributeValue(null, "name");
				sd.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
				fd.sectionDescriptors.add(sd);
				// A section carries only attributes; skipTag consumes the element and any content,
				// so the loop resumes after the section's end tag.
				skipTag(parser);
			} else if (name.equals("article")) {
				// Articles are appended in document order; their index comes only from the index
				// attribute, not from this position.
				fd.articleDescriptors.add(parseArticle(parser));
			} else {
				skipTag(parser);
			}
		}
		return fd;
	}

	/**
	 * Called on an article start tag, checked only by the caller's name test; attributes are read
	 * first and skipTag then consumes the element.
	 */
	private ArticleDescriptor parseArticle(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArticleDescriptor ad = new ArticleDescriptor();
		ad.id = parser.getAttributeValue(null, "id");
		ad.serverVersion = toInteger(parser.getAttributeValue(null, "serverVersion"));
		ad.downloadSize = toLong(parser.getAttributeValue(null, "downloadSize"));
		ad.uncompressedSize = toLong(parser.getAttributeValue(null, "uncompressedSize"));
		ad.md5 = parser.getAttributeValue(null, "md5");
		ad.section = parser.getAttributeValue(null, "section");
		ad.downloadPriority = DownloadPriority.fromString(parser.getAttributeValue(null, "downloadPriority"));
		ad.index = toInteger(parser.getAttributeValue(null, "index"));
		ad.title = parser.getAttributeValue(null, "title");
		ad.description = parser.getAttributeValue(null, "description");
		ad.author = parser.getAttributeValue(null, "author");
		ad.kicker = parser.getAttributeValue(null, "kicker");
		skipTag(parser);
		return ad;
	}

	/**
	 * The converters return null for a missing attribute instead of a default, which keeps
	 * "absent" distinct from 0 or false.
	 */
	private static Integer toInteger(String value) {
		return (value != null) ? Integer.valueOf(value) : null;
	}

	private static Long toLong(String value) {
		return (value != null) ? Long.valueOf(value) : null;
	}

	private static Boolean toBoolean(String value) {
		// Which spellings count as true is decided by the base class's convertToBoolean;
		// Boolean.valueOf here only boxes its result.
		return (value != null) ? Boolean.valueOf(convertToBoolean(value)) : null;
	}

	private static Version toVersion(String value) {
		return (value != null) ? Version.fromString(value) : null;
	}

	/**
	 * Close failures are swallowed so they cannot replace the parse result or an exception already
	 * leaving the try.
	 */
	private static void close(InputStream is) {
		if (is != null) {
			try {
				is.close();
			} catch (Exception e) {
				// unable to close the stream
			}
		}
	}
}
