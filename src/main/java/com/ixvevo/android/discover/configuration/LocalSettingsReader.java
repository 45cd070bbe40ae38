/*
 * Reads the app's bundled settings XML resource into a map keyed by slash-joined element paths.
 * Under the Android element, an element whose trimmed text is non-empty is stored under its path;
 * otherwise its children are read with the path extended. Rendition elements under
 * SupportedRenditions build a list of TargetDimension objects, and a recognized Marketplace child
 * sets the Marketplace key. getSettings creates a fresh map on each call and logs any
 * missing-resource or parse error, returning whatever was collected before the failure.
 */
package com.ixvevo.android.discover.configuration;

import android.content.Context;
import android.content.res.Resources;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader
{
    @Inject
    public LocalSettingsReader(Context ctx)
    {
        _context = ctx;
    }

    private Context _context = null;

    /**
     * Holds only static helpers, which fill the caller's map in place so partial results survive a
     * thrown error.
     */
    private static class AppSettingsXmlParser extends BaseXmlParser
    {
        public static void parseAppSettingsXml(InputStream appSettings, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            XmlPullParser parser = createParser(appSettings);

            try
            {
                parser.nextTag();

                // Stops at the first end tag this loop sees or at document end, which also ends
                // the walk when the root is empty.
                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG && eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next())
                {
                    if (parser.getEventType() != XmlPullParser.START_TAG)
                    {
                        // Only start tags are of interest
                        continue;
                    }

                    String tagName = parser.getName();

                    if ("Settings".equals(tagName))
                    {
                        // Descend into the Settings element.
                    }
                    else if ("Android".equals(tagName))
                    {
                        processAndroidTag(parser, settings);
                    }
                    else
                    {
                        skipTag(parser);
                    }
                }
            }
            finally
            {
                if (appSettings != null)
                {
                    // Clean up our input stream. We don't need to be perfect at this point, so
                    // if it's already closed that's OK.
                    try
                    {
                        appSettings.close();
                    }
                    catch (Exception ex)
                    {
                    }
                }
            }
        }

        private static void processAndroidTag(XmlPullParser parser, Map<String, Object> settings) throws XmlPullParserException, IOException
        {
            // Moves past the Android start tag so the sub-tag walk begins at its first child or
            // text, with an empty key prefix.
            parser.next();
            processSubTag(parser, settings, "");
        }

        private static void processSubTag(XmlPullParser parser, Map<String, Object> settings, String prefix) throws XmlPullParserException, IOException
        {
            // Recursive walk; each level ends at the first end tag it meets and returns to the
            // parent level.
            for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_TAG; eventType = parser.next())
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    // Only start tags are of interest
                    continue;
                }

                String tagName = parser.getName();

                // A Rendition under SupportedRenditions adds a dimension and then still goes
                // through the text handling below.
                if ((prefix.startsWith("SupportedRenditions")) && tagName.equals("Rendition"))
                {
                    processRenditionTag(parser, settings);
                }

                String content = readXmlTextNoFail(parser).trim();

                // A child of Marketplace whose name is one of the three listed names stores that
                // tag name as the Marketplace value, in addition to any path key.
                if (prefix.startsWith("Marketplace") && (tagName.equals("GooglePlay") || tagName.equals("Amazon") || tagName.equals("Samsung")))
                {
                    settings.put("Marketplace", tagName);
                }

                // Example: if Android contains Foo, whose text reads empty, and Foo has a child
                // Bar holding text x, the result is Foo/Bar = x, because the empty text recurses
                // with the prefix Foo/.
                if (!Strings.isNullOrEmpty(content))
                {
                    settings.put(prefix.concat(tagName), content);
                }
                else
                {
                    processSubTag(parser, settings, prefix.concat(tagName + "/"));
                }
            }
        }

        /**
         * A Rendition missing either attribute, or with a non-integer value, is silently ignored.
         * Valid pairs are appended to one shared list under SupportedRenditions, which is created
         * on first use.
         */
        private static void processRenditionTag(XmlPullParser parser, Map<String, Object> settings)
        {
            String shortEdgeString = parser.getAttributeValue(null, "ShortEdge");
            String longEdgeString = parser.getAttributeValue(null, "LongEdge");

            if ((shortEdgeString == null) || (longEdgeString == null))
            {
                return;
            }

            Integer shortEdge = Ints.tryParse(shortEdgeString);
            Integer longEdge = Ints.tryParse(longEdgeString);

            if ((shortEdge == null) || (longEdge == null))
            {
                return;
            }

            Collection<TargetDimension> targetDimensions = (Collection<TargetDimension>) settings.get("SupportedRenditions");
            if (targetDimensions == null)
            {
                targetDimensions = new ArrayList<TargetDimension>();
                settings.put("SupportedRenditions", targetDimensions);
            }

            // Invalid dimensions are logged instead of failing the whole settings parse.
            try
            {
                // The constructor takes the long edge first, the reverse of the order in which the
                // attributes are read.
                targetDimensions.add(new TargetDimension(longEdge, shortEdge));
            }
            catch (IllegalArgumentException ex)
            {
                DpsLog.e(DpsLogCategory.SETTINGS, ex);
            }
        }
    }

    /**
     * Returns a new map per call. Path keys hold String values and SupportedRenditions holds a
     * TargetDimension collection, so callers must cast by key.
     */
    public Map<String, Object> getSettings()
    {
        Map<String, Object> settings = new HashMap<String, Object>();

        try
        {
            // application-settings.xml
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(2131034112), settings);
        }
        catch (Resources.NotFoundException ex)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", ex);
        }
        catch (XmlPullParserException ex)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
        }
        catch (IOException ex)
        {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", ex);
        }

        return settings;
    }
}
