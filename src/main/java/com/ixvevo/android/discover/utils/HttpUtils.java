package com.ixvevo.android.discover.utils;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Library that contains helper methods to perform {@code HttpURLConnection} operations.
 */
@Singleton
public class HttpUtils {
	
	@Inject
	public HttpUtils() {}

	@Inject
	HttpUrlConnectionFactory _httpFactory;

	/**
	 * Determines if an http response code is indicative of a response without error.
	 * 
	 * @param responseCode An HTTP response status code
	 * 
	 * @return true for any code between 2xx, false otherwise.
	 */
	public static boolean isHttpSuccessful(int responseCode) {
		// 1xx and 3xx codes count as neither success nor error.
		return (responseCode >= 200 && responseCode < 300);
	}
	
	/**
	 * Determines if an http response code is indicative of a failed request.
	 * 
	 * @param responseCode An HTTP response status code.
	 * 
	 * @return true for any code between 4xx and 5xx, false otherwise.
	 */
	public static boolean isHttpError(int responseCode) {
		// Codes outside 400–599 are not errors here, including redirects.
		return (responseCode >= 400 && responseCode < 600);
	}

	/**
	 * Determines if an http response code supports Ranged requests.
	 * 
	 * @param responseCode An HTTP response status code.
	 * 
	 * @return true if responseCode == 206, false otherwise.
	 */
	public static boolean canSupportRange(int responseCode) {
		// Only 206 counts: a 200 reply to a Range request carries the whole body.
		return (responseCode == HttpURLConnection.HTTP_PARTIAL);
	}

	/**
	 * Establishes an HTTP "GET" connection with the server, always sending a Range header.
	 *
	 * @param urlString  The URL string to connect to.
	 * @param queryArgs  The query arguments to encode into the URL.
	 * @param rangeStart The first byte position to start downloading from.
	 * 
	 * @return The open HttpURLConnection.
	 */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> queryArgs,
											  long rangeStart) {
		// Passing true sends "bytes=0-" even at offset 0.
		return createConnection(urlString, queryArgs, null, null, null, "GET", rangeStart, true);
	}

	/**
	 * Convenience wrapper for {@link #createConnection(String, java.util.List, java.util.List, String)}
	 * which creates a "GET" request.
	 *
	 * @param urlString  The URL string to connect to.
	 * @param queryArgs  The query arguments to encode with the connection.
	 *
	 * @return The open HttpURLConnection.
     */
	public HttpURLConnection createConnection(String urlString, List<NameValuePair> queryArgs) {
		// queryArgs go in as post parameters with a GET method, so the overload below moves them
		// back into the URL.
		return createConnection(urlString, null, queryArgs, "GET");
	}

	/**
	 * Establishes an HTTP connection with the server and writes the request body, if any.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data (as name-value pairs) to encode into the URL.
	 * @param postParameters The request body, or null or empty if no body is to be written.
	 * @param setExtraRequestHeaders Extra headers to include in the request.
	 * @param contentType The MIME type of the body; form URL encoding if null or empty.
	 * @param method The HTTP method keyword.
	 * @param rangeStart The first byte to request the start of a range.
	 * @param addRangeHeader Whether to send the Range header even if rangeStart is 0.
	 * @return The HttpUrlConnection, or null if it could not be created.
	 */
	private HttpURLConnection createConnection(String urlString,
											   List<NameValuePair> getParameters,
											   String postParameters,
											   List<Header> setExtraRequestHeaders,
											   String contentType,
											   String method,
											   long rangeStart,
											   boolean addRangeHeader) {
		DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlString);
		
		// Append the query string to the URL.
		String queryString = encodeUrlParameters(getParameters);
		// encodeUrlParameters() returns "" for null, so null or empty lists add no "?".
		if (queryString != null && !queryString.isEmpty()) {
			queryString = "?" + queryString;
		} else {
			queryString = "";
		}

		// The factory may return null; that null is returned without further setup.
		HttpURLConnection connection = _httpFactory.createConnection(urlString + queryString);
		OutputStream urlStream = null;
		if (connection != null) {
			try {
				// 10 s to connect and 60 s between reads, in milliseconds.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(60000);
				connection.setRequestMethod(method);
				
				// Servers MAY ignore range request.
				// Servers SHOULD return a Content-Range if partial content.
				// Use range for downloading a file if applicable.
				if (rangeStart > 0 || addRangeHeader) {
					// Open-ended range: rangeStart 1024 sends "bytes=1024-", asking from byte 1024
					// to the end.
					connection.addRequestProperty("Range", "bytes=" + rangeStart + "-");
				}

				if (setExtraRequestHeaders != null) {
					for (Header header : setExtraRequestHeaders) {
						// addRequestProperty appends rather than replaces, so a header given here
						// can repeat one set above.
						connection.addRequestProperty(header.getName(), header.getValue());
					}
				}
				
				// Send the request body if there is any.
				if (!Strings.isNullOrEmpty(postParameters)) {
					String bodyContentType = Strings.isNullOrEmpty(contentType) ? "application/x-www-form-urlencoded" : contentType;
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", bodyContentType);
					// The length uses the same getBytes() conversion as the write below, so both
					// use the platform default charset.
					connection.setRequestProperty("Content-Length", "" + Integer.toString(postParameters.getBytes().length));

					// getOutputStream() connects, and after that request properties can no longer
					// be set, so all headers must come before it.
					urlStream = connection.getOutputStream();
					urlStream.write(postParameters.getBytes());
					urlStream.flush();
				}
			} catch (IOException ioe) {
				// The error is logged and the connection is still returned, not null.
				DpsLog.e(DpsLogCategory.DISTRIBUTION, ioe);
				if (urlStream != null) {
					try {
						urlStream.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.DISTRIBUTION, ioe);
					}
				}
			}
		}
		
		return connection;
	}

	/**
	 * Convenience wrapper for {@link #createConnection(String, java.util.List, java.util.List, java.util.List, String, long)}
	 * where the range is not specified.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data to encode with the connection for use in the URL.
	 * @param postParameters Optional data parameters to include in POST body.
	 * @param setExtraRequestHeaders Extra headers that will be written in the request to wherever
	 *                               urlString is pointing, on top of ones that are standard to an
	 *                               HttpUrlConnection.
	 * @param method The HTTP method keyword.
	 */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> getParameters,
											  List<NameValuePair> postParameters,
											  List<Header> setExtraRequestHeaders,
											  String method) {
		return createConnection(urlString, getParameters, postParameters, setExtraRequestHeaders, method, 0);
	}

	/**
	 * Convenience wrapper for {@link #createConnection(String, java.util.List, java.util.List, java.util.List, String)}
	 * where the headers are not set and range is not specified.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data to encode with the connection for use in the notification URL.
	 * @param postParameters Optional data parameters to include in POST body.
	 * @param method GET or POST.
	 */
	public HttpURLConnection createConnection(String urlString,
			List<NameValuePair> getParameters,
			List<NameValuePair> postParameters,
			String method) {
		return createConnection(urlString, getParameters, postParameters, method, 0);
	}

	/**
	 * Convenience wrapper for {@link #createConnection(String, java.util.List, java.util.List, java.util.List, String, long)}
	 * where the headers are not set.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data to encode with the connection for use in the notification URL.
	 * @param postParameters Optional data parameters to include in POST body.
	 * @param method GET or POST.
	 * @param rangeStart The first byte of the range to request.
     */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> getParameters,
											  List<NameValuePair> postParameters,
											  String method,
											  long rangeStart) {
		return createConnection(urlString, getParameters, postParameters, null, method, rangeStart);
	}

	/**
	 * Establishes an HTTP(S) connection with the server and writes the encoded data.
	 * For methods other than "POST", the post parameters are sent in the URL instead.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data (as name-value pairs) to encode with the connection for use in the notification URL.
	 * @param postParameters Optional data parameters to include in POST body.
	 * @param setExtraRequestHeaders Extra headers to include in the request.
	 * @param method The HTTP method keyword.
	 * @param rangeStart The first byte to request the start of a range.
	 * @return The open HttpUrlConnection, or null if there was an error.
	 */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> getParameters,
											  List<NameValuePair> postParameters,
											  List<Header> setExtraRequestHeaders,
											  String method,
											  long rangeStart) {
		HttpURLConnection connection = null;
		// Fails with NullPointerException when method is null. For non-POST methods the post
		// parameters go in the URL ahead of the get parameters. Example: PUT with post [a=1] and
		// get [b=2] gives "?a=1&b=2" and no body.
		if (!method.equals("POST") && (postParameters != null && !postParameters.isEmpty())) {
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.addAll(postParameters);
			if (getParameters != null) {
				params.addAll(getParameters);
			}
			
			// An empty body string means nothing is written.
			connection =  createConnection(urlString, params, "", setExtraRequestHeaders, method, rangeStart);
		} else {
			// Null post parameters encode to "", so no body is written.
			connection = createConnection(urlString, getParameters, encodeUrlParameters(postParameters), setExtraRequestHeaders, method, rangeStart);
		}

		return connection;
	}

	/**
	 * Establishes an HTTP connection with the server and writes the encoded data,
	 * using <code>application/x-www-form-urlencoded</code> as the MIME type.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data (as name-value pairs) to encode with the connection for use in the notification URL.
	 * @param postParameters The data to encode with the connection, or null if no data is to be written for this connection.
	 * @param setExtraRequestHeaders Extra headers to include in the request.
	 * @param method The HTTP method keyword.
	 * @param rangeStart The first byte to request the start of a range.
	 * @return The open HttpUrlConnection, or null if there was an error.
	 */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> getParameters,
											  String postParameters,
											  List<Header> setExtraRequestHeaders,
											  String method,
											  long rangeStart) {
		return createConnection(urlString,
								getParameters,
								postParameters,
								setExtraRequestHeaders,
								"application/x-www-form-urlencoded",
								method,
								rangeStart);
	}

	/**
	 * Establishes an HTTP connection with the server and writes the encoded data.
	 *
	 * @param urlString The URL string to connect to.
	 * @param getParameters The data (as name-value pairs) to encode with the connection for use in the notification URL.
	 * @param postParameters The data to encode with the connection, or null if no data is to be written for this connection.
	 * @param setExtraRequestHeaders Extra headers to include in the request.
	 * @param contentType The MIME type of the POST body.
	 * @param method The HTTP method keyword.
	 * @param rangeStart The first byte to request the start of a range.
	 * @return The open HttpUrlConnection, or null if there was an error.
	 */
	public HttpURLConnection createConnection(String urlString,
											  List<NameValuePair> getParameters,
											  String postParameters,
											  List<Header> setExtraRequestHeaders,
											  String contentType,
											  String method,
											  long rangeStart) {
		// false: the Range header is sent only when rangeStart is above 0.
		return createConnection(urlString, getParameters, postParameters, setExtraRequestHeaders, contentType, method, rangeStart, false);
	}

	/**
	 * Generate a URL query string from a list of keys and values, properly encoded.
	 * Useful when creating GET arguments.
	 * @param params List of name-value pairs for URL parameters
	 * @return URL query string, or an empty string if params is null
	 */
	public String encodeUrlParameters(List<NameValuePair> params) {
		// Form encoding in UTF-8, e.g. [q="a b", n="1"] gives "q=a+b&n=1".
		return params != null ? URLEncodedUtils.format(params, "utf-8") : "";
	}
}
