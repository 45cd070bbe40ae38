package com.ixvevo.android.discover.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*
 * Holds XML handling stuff that's commonly used (or should be.)
 */
public class BaseXmlParser
{
	// Not thread-safe: used only under its own lock
	private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US)
	{
		// Both rewrites reshape the zone suffix so the "Z" pattern letter can read it. For
		// example, "2014-05-01T12:00:00Z" is parsed as "2014-05-01T12:00:00GMT".
		@Override
		public Date parse(String string, ParsePosition position)
		{
			// Only a literal trailing Z is rewritten here. The colon strip below matches only a
			// colon followed by exactly two final digits, so the time's own colons are left alone.
			if (string.endsWith("Z"))
			{
				// Convert the trailing 'Z' for UTC to 'GMT'.
				return super.parse(string.substring(0, string.length() - 1) + "GMT", position);
			}

			// Strip the colon from a trailing timezone offset before passing it to the parser,
			// e.g. -04:00 becomes -0400.
			return super.parse(string.replaceFirst(":(?=[0-9]{2}$)", ""), position);
		}
	};


	/*
	 * Create XML pull parser reading from the given InputStream.
	 */

	protected static XmlPullParser createParser(InputStream inputStream) throws XmlPullParserException
	{
		// With namespace processing off, prefixed names stay intact in getName(), e.g. "a:b".
		XmlPullParser xmlPullParser = PullParserFactory.getInstance().buildParser();
		xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		xmlPullParser.setInput(inputStream, null);  // null = automatic detection

		return xmlPullParser;
	}


	/*
	 * Peeks in at the current text.
	 * Does not consume the tag.
	 * Returns null if there's no text.
	 */

	protected static String readXmlText(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		String value = null;

		// The cursor must be on a START_TAG. An empty element returns END_TAG here and leaves the
		// cursor on it. With text, nextTag() moves to the closing tag, so both paths end on the
		// end tag.
		if (xmlPullParser.next() == XmlPullParser.TEXT)
		{
			value = xmlPullParser.getText();
			xmlPullParser.nextTag();
		}

		return value;
	}


	/*
	 * Peeks in at the current text.
	 * Should be used when you expect to read valid text from the XML source.
	 * Does not consume the tag.
	 * Returns an empty string if there's no text. Ugly.
	 */

	protected static String readXmlTextNoFail(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		String value = readXmlText(xmlPullParser);
		return (value == null) ? "" : value;
	}


	/*
	 * Convert the string value to an integer.
	 * Does not consume the tag.
	 */

	protected static int readTextAsInt(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		String intString = readXmlText(xmlPullParser);
		// Missing text gives 0. Text that isn't an integer throws NumberFormatException.
		return convertToInt(intString);
	}


	/*
	 * Convert the string value to a boolean.
	 * Standard: true = true.
	 * Anything other than the above string will effectively be false.
	 * Does not consume the tag.
	 */

	protected static boolean readTextAsBoolean(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		String boolString = readXmlText(xmlPullParser);
		return convertToBoolean(boolString);
	}


	/**
	 * defValue is used only when there is no text. Any present text other than exactly "true"
	 * gives false.
	 */
	protected static boolean readTextAsBoolean(XmlPullParser xmlPullParser, boolean defValue) throws XmlPullParserException, IOException
	{
		String boolString = readXmlText(xmlPullParser);
		return convertToBoolean(boolString, defValue);
	}


	/*
	 * Skips the tag that we're currently on. Takes nested tags into account.
	 * Returns with the cursor on the matching END_TAG.
	 */

	protected static void skipTag(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException
	{
		// The cursor must start on the START_TAG being skipped, which is why depth starts at 1.
		// Nested starts and ends cancel out.
		for (int depth = 1; depth != 0; )
		{
			switch (xmlPullParser.next())
			{
				case XmlPullParser.START_TAG:
					++depth;
					break;

				case XmlPullParser.END_TAG:
					--depth;
					break;
			}
		}
	}


	/*
	 * Converts a string to a long. If the string is null, return the default value.
	 * What the hell? This doesn't seem like the best way to handle XML values being potentially
	 * missing, but at the moment, that's what we're doing.
	 */

	public static long convertToLong(String strInput, long lDefaultValue)
	{
		// Only null falls back to the default. Empty or non-numeric text throws
		// NumberFormatException.
		return (strInput != null) ? Long.parseLong(strInput) : lDefaultValue;
	}


	/*
	 * Converts a string to an integer. If the string is null, return the default value.
	 * What the hell? This doesn't seem like the best way to handle XML values being potentially
	 * missing, but at the moment, that's what we're doing.
	 */

	public static int convertToInt(String strInput, int iDefaultValue)
	{
		// Only null falls back to the default. Empty or non-numeric text throws
		// NumberFormatException.
		return (strInput != null) ? Integer.parseInt(strInput) : iDefaultValue;
	}


	/*
	 * Converts a string to an integer. If the string is null, return 0.
	 */

	public static int convertToInt(String strInput)
	{
		return convertToInt(strInput, 0);
	}


	/*
	 * Converts a string to a boolean. If the string is null, return the default value.
	 */

	public static boolean convertToBoolean(String strInput)
	{
		return convertToBoolean(strInput, false);
	}

	public static boolean convertToBoolean(String strInput, boolean bDefaultValue)
	{
		// The comparison is case-sensitive, so "True" or "1" give false.
		return (strInput != null) ? strInput.equals("true") : bDefaultValue;
	}


	/*
	 * Parses RFC 3339 combined date and time strings into a Date object.
	 * Returns null for a null or empty string.
	 */
	public static Date parseDateString(String strInput) throws ParseException
	{
		// An empty string returns null instead of throwing ParseException.
		if ((strInput == null) || strInput.isEmpty()) return null;
		synchronized (_dateParser)
		{
			return _dateParser.parse(strInput);
		}
	}
}
