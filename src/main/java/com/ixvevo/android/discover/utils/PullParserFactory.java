/*
 * Lazily created singleton that hands out new XML pull parsers. It prefers Android's
 * Xml.newPullParser and falls back to a standard XmlPullParserFactory, created once in the
 * constructor, when that call throws AssertionError.
 */
package com.ixvevo.android.discover.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory {
    private static PullParserFactory _instance = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized PullParserFactory getInstance() {
        if (_instance == null) {
            _instance = new PullParserFactory();
        }

        return _instance;
    }

    private XmlPullParserFactory _factory = null;

    private PullParserFactory() {
        try {
            _factory = XmlPullParserFactory.newInstance();
        } catch (XmlPullParserException e) {
            // The checked exception is rethrown unchecked, so getInstance never declares it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Each call returns a new parser, so parsers are not shared between callers.
     */
    public XmlPullParser buildParser() {
        XmlPullParser parser = null;
        try {
            try {
                parser = Xml.newPullParser();
            } catch (AssertionError e) {
                // Fall back to the XmlPullParserFactory below
            }

            // Null only when Xml.newPullParser threw the AssertionError above.
            if (parser == null) {
                parser = _factory.newPullParser();
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        }

        return parser;
    }
}
