/*
 * Fetches the viewer-role endpoint map from a remote configuration service over HTTP and passes
 * the response body to ConfigXmlParser. When a previous Last-Modified value is supplied, the
 * request carries it in an If-Modified-Since header. Failures are logged rather than thrown, so
 * callers always receive a response object, and hasRetrievedEndpoints tells them whether any fetch
 * has succeeded.
 */
package com.ixvevo.android.discover.configuration;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.configuration.exceptions.ConfigParserException;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.HttpUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
class ConfigService
{
    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils)
    {
        _configParser = configParser;
        _httpUtils = httpUtils;
    }

    private ConfigXmlParser _configParser = null;
    private HttpUtils _httpUtils = null;

    /**
     * Set once a fetch succeeds and never reset, so later failures or 304 responses leave it true.
     */
    private boolean _hasRetrievedEndpoints = false;

    /**
     * The returned map is empty and the date null on a network error, a parse failure, a 304 or
     * any other non-success status.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(String baseUrl, String customerIdentifier, String integratorId, String lastModifiedDate)
    {
        HttpURLConnection configConnection = null;
        ViewerRoleResponse resp = new ViewerRoleResponse();
        List<NameValuePair> args = new ArrayList<NameValuePair>();
        args.add(new BasicNameValuePair("role", "viewer"));
        if (!Strings.isNullOrEmpty(integratorId))
        {
            args.add(new BasicNameValuePair("integratorId", integratorId));
        }
        try
        {
            // Example: base B with customer abc gives B/1/accounts/abc, and without a customer the
            // URL is just B/1. role=viewer and the optional integratorId go to createConnection as
            // arguments.
            String urlString = baseUrl + "/1";
            if (!Strings.isNullOrEmpty(customerIdentifier))
            {
                urlString += "/accounts/" + customerIdentifier;
            }

            configConnection = _httpUtils.createConnection(urlString, args);
            // A null connection skips the request and returns the empty response.
            if (configConnection != null)
            {
                // Five-second read timeout; a timeout surfaces as an IOException and is logged
                // below.
                configConnection.setReadTimeout(5000);
                if (!Strings.isNullOrEmpty(lastModifiedDate))
                {
                    configConnection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }

                configConnection.connect();

                int httpResponse = configConnection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(httpResponse))
                {
                    // The Last-Modified header is kept so the caller can pass it back as
                    // lastModifiedDate on the next call.
                    resp.lastModifiedDate = configConnection.getHeaderField("Last-Modified");
                    resp.endpoints = _configParser.parseViewerRoles(configConnection.getInputStream());

                    _hasRetrievedEndpoints = true;
                }
                else if (HttpURLConnection.HTTP_NOT_MODIFIED == httpResponse)
                {
                    DpsLog.i(DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
                }
            }
        }
        catch (IOException ex)
        {
            DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
        }
        catch (ConfigParserException ex)
        {
            DpsLog.e(DpsLogCategory.CONFIG, ex, "Error while fetching config endpoints.");
        }
        finally
        {
            // The connection is disconnected on every path, including parse failures, so it is
            // released.
            if (configConnection != null)
            {
                configConnection.disconnect();
            }
        }

        return resp;
    }

    public boolean hasRetrievedEndpoints()
    {
        return _hasRetrievedEndpoints;
    }

    class ViewerRoleResponse
    {
        String lastModifiedDate = null;
        Map<String, String> endpoints = new HashMap<>(0);
    }
}
