/*
 * Opens HttpURLConnection objects from URL strings, logging any failure under the network category
 * instead of throwing.
 */
package com.ixvevo.android.discover.net;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {}

    /**
     * Returns null when the string is not a valid URL or opening throws IOException, so callers
     * must check for null. The connection is only created here; no request is sent until the
     * caller connects or reads from it.
     */
    public HttpURLConnection createConnection(String urlStr) {
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(urlStr);
            urlConnection = (HttpURLConnection)url.openConnection();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }

        return urlConnection;
    }
}
