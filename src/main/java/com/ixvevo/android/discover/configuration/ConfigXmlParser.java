/*
 * Parses the configuration service's viewer-role XML into a flat string map. parseViewerRoles
 * walks the children of a result root and merges two sources: name-to-text pairs from endpoints,
 * and a derived external sign-in URL and version from apis. parseApis picks the highest supported
 * api version, and parseApi builds the URL for that version. Each helper loop stops at its own
 * element's end tag, which returns control to the caller's loop. Any I/O or XML error becomes a
 * ConfigParserException, and the input stream is closed in every case.
 */
package com.ixvevo.android.discover.configuration;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.configuration.exceptions.ConfigParserException;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.BaseXmlParser;
import com.ixvevo.android.discover.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser
{
    @Inject
    public ConfigXmlParser()
    {
        super();
    }

    /**
     * Inclusive range of api versions accepted from the apis element, 1 to 2 as set here.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;

    /**
     * Duplicate keys across endpoints and apis elements are resolved by putAll, so later elements
     * overwrite earlier ones.
     */
    public Map<String, String> parseViewerRoles(InputStream processedXml) throws ConfigParserException
    {
        Map<String, String> endpoints = new HashMap<>();

        try
        {
            XmlPullParser parser = createParser(processedXml);

            parser.nextTag();
            // The document must open with a result element; otherwise require throws and the call
            // fails with ConfigParserException.
            parser.require(XmlPullParser.START_TAG, null, "result");

            while (parser.next() != XmlPullParser.END_TAG)
            {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                {
                    // Only start tags are of interest
                    continue;
                }
                String tagName = parser.getName();

                if (tagName.equals("apis"))
                {
                    endpoints.putAll(parseApis(parser));
                }
                else if (tagName.equals("endpoints"))
                {
                    endpoints.putAll(parseEndpoints(parser));
                }
                else
                {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                    // Unknown children are logged as errors but skipped, so extra elements do not
                    // fail the parse.
                    skipTag(parser);
                }
            }

        }
        catch (IOException ex)
        {
            throw new ConfigParserException(ex);
        }
        catch (XmlPullParserException ex)
        {
            throw new ConfigParserException(ex);
        }
        finally
        {
            // Because the stream is closed here, callers must not reuse it. Close errors are
            // ignored so they cannot replace the parse result or exception.
            if (processedXml != null)
            {
                try
                {
                    processedXml.close();
                }
                catch (Exception ex)
                {
                    /* die silently */
                }
            }
        }

        return endpoints;
    }

    /**
     * Each child element's tag name becomes a key and its text the value; if a tag name repeats,
     * the last text wins.
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        Map<String, String> endpoints = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "endpoints");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                // Only start tags are of interest
                continue;
            }

            String tagName = parser.getName();
            endpoints.put(tagName, readXmlTextNoFail(parser));
        }


        return endpoints;
    }

    /**
     * Selects one api child. Versions that cannot be parsed or fall below the minimum are skipped,
     * and among the rest the highest version not above the maximum wins. Example with maximum 2:
     * versions 1, 3 and 2 take 1, skip 3, then take 2, giving external_signin_version 2.
     */
    private Map<String, String> parseApis(XmlPullParser parser) throws XmlPullParserException, IOException, ConfigParserException
    {
        Map<String, String> endpoints = new HashMap<>();

        parser.require(XmlPullParser.START_TAG, null, "apis");

        int apiVersion = 0;
        int highestSupportedApiVersion = 0;
        String serviceAuthUrl = null;

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                // Only start tags are of interest
                continue;
            }

            String tagName = parser.getName();

            if (tagName.equals("api"))
            {
                String versionString = parser.getAttributeValue(null, "version");

                // -1 is the fallback for a missing or non-numeric version attribute; it is below
                // the minimum, so such an api is skipped.
                highestSupportedApiVersion = -1;
                try
                {
                    highestSupportedApiVersion = Integer.parseInt(versionString);
                }
                catch (NumberFormatException ex)
                {
                    DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", versionString);
                }

                if (_minimumSupportedApiVersion > highestSupportedApiVersion)
                {
                    DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", versionString);

                    skipTag(parser);
                    continue;
                }

                if ((highestSupportedApiVersion > apiVersion) && (highestSupportedApiVersion <= _maximumSupportedApiVersion))
                {
                    // The URL from the chosen api overwrites any earlier one, even when the new
                    // value comes back null or empty.
                    serviceAuthUrl = parseApi(parser);
                    apiVersion = highestSupportedApiVersion;
                }
                else
                {
                    skipTag(parser);
                }
            }
            else
            {
                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
                skipTag(parser);
            }
        }

        // Both keys are added only when a URL was found, and the version is stored as decimal
        // text.
        if (!Strings.isNullOrEmpty(serviceAuthUrl))
        {
            endpoints.put("external_signin", serviceAuthUrl);
            endpoints.put("external_signin_version", Integer.toString(apiVersion));
        }
        else
        {
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }

        return endpoints;
    }

    /**
     * Builds the sign-in URL for one api element: an explicit serviceAuthURL wins, otherwise
     * serviceHost joined with servicePath, otherwise null.
     */
    private static String parseApi(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        String serviceAuthUrl = null;
        String serviceHostUrl = null;
        String servicePath = null;

        parser.require(XmlPullParser.START_TAG, null, "api");

        while (parser.next() != XmlPullParser.END_TAG)
        {
            if (parser.getEventType() != XmlPullParser.START_TAG)
            {
                // Only start tags are of interest
                continue;
            }

            String tagName = parser.getName();

            if (tagName.equals("serviceHost"))
            {
                serviceHostUrl = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("servicePath"))
            {
                servicePath = readXmlTextNoFail(parser);
            }
            else if (tagName.equals("serviceAuthURL"))
            {
                serviceAuthUrl = readXmlTextNoFail(parser);
            }
            else
            {
                DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
                skipTag(parser);
            }
        }

        // Example: with no serviceAuthURL, serviceHost H and no servicePath, H is combined with an
        // empty path. With neither a host nor an auth URL, the result stays null or empty.
        if (Strings.isNullOrEmpty(serviceAuthUrl) && !Strings.isNullOrEmpty(serviceHostUrl))
        {
            serviceAuthUrl = UriUtils.combinePathParts(serviceHostUrl, Strings.nullToEmpty(servicePath));
        }

        return serviceAuthUrl;
    }
}
