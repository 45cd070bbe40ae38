/*
 * Signs a user in to the direct entitlement endpoint and returns the parsed token, error code and
 * HTTP status. getToken reads the protocol version and host from SettingsService. It builds the
 * request parameters, plus an XML body for version 2 made by DirectEntitlementParser. It then
 * opens the connection through HttpUtils and hands a successful reply to the parser. Missing input
 * or configuration is logged and yields a default DirectEntitlementResponse rather than an
 * exception.
 */
package com.ixvevo.android.discover.entitlement;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.UriUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class DirectEntitlementService {

	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	private DirectEntitlementParser _xmlParser;

    @Inject
    public DirectEntitlementService(SignalFactory signalFactory, HttpUtils httpUtils, SettingsService settingsService, DeviceUtils deviceUtils,
    								DirectEntitlementParser xmlParser) {
        
    	_httpUtils = httpUtils;
        _settingsService = settingsService;
        _deviceUtils = deviceUtils;
        _xmlParser = xmlParser;
    }
    
    public DirectEntitlementResponse getToken(String username, String password) throws Exception {
    	
		HttpURLConnection connection = null;
		DirectEntitlementResponse response = new DirectEntitlementResponse();

		// Empty credentials skip the network entirely; the caller gets httpResponseCode -1 and a
		// null token.
		if (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)) {
			
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
			return response;
		}
		
		List< NameValuePair > params = new ArrayList<NameValuePair>();
		String payload = null;
		String httpMethod = "GET";
		// Versions other than 1 or 2 send no credentials at all, only the device parameters below,
		// using GET.
		int directEntitlementVersion = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
		
		// version 1 sends the credentials as parameters, version 2 posts them as an XML payload
		if (directEntitlementVersion == 1)
		{
			params.add( new BasicNameValuePair( "emailAddress", username ) ); 
			params.add( new BasicNameValuePair( "password", password ) ); 
		}
		else if (directEntitlementVersion == 2)
		{
			// For version 2 the credentials travel only in the escaped XML body, not in the
			// parameters, and the method switches to POST.
			payload = _xmlParser.createCredentialsPayload(username, password);
			httpMethod = "POST";
		}

		// must always send these parameters
		params.add( new BasicNameValuePair( "appId", _deviceUtils.getApplicationId() ) );
		params.add( new BasicNameValuePair( "appVersion", _deviceUtils.getMarketingVersion() ) );
		params.add( new BasicNameValuePair( "uuid", _deviceUtils.getDeviceId() ) ); 
		
		String hostname = _settingsService.getString( "Endpoints/DirectEntitlement" );
		
		if (Strings.isNullOrEmpty(hostname)) {
			
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
			return response;
		}
		
		try {
			 
			List< Header > headers = new ArrayList<Header>();
			headers.add( new BasicHeader( "Accept", "application/xml" ) );
			
			// The sign-in path is appended to the configured host, and the same params list
			// carries the credentials for version 1 and the device identifiers for every version.
			connection = _httpUtils.createConnection(
					UriUtils.combinePathParts(hostname, "/SignInWithCredentials"), 
					params,
					payload,
					headers,
					"application/xml",
					httpMethod,
					0L );
			
			if (connection != null) {
				
				connection.connect();
				
				int code = connection.getResponseCode();

				// On success the parsed reply replaces the default response, and
				// parseSignInResponse closes the stream itself.
				if (HttpUtils.isHttpSuccessful(code)) {
					
					InputStream responseStream = connection.getInputStream();
					response = _xmlParser.parseSignInResponse(responseStream);
				} else {
					// A failed status is recorded so callers can tell a server rejection apart
					// from the -1 left when no request was made.
					response.httpResponseCode = code;
	    			DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", code);
	    		}
			} else {
				
    			DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", hostname);
			}
	    		
		} finally {
			
			// disconnect runs even when parsing throws, so a DirectEntitlementParserException
			// still propagates after the connection is released.
			if (connection != null) {
				
				connection.disconnect();
			}
		}

		// This guard keeps the method from returning null, whatever the parser returns.
		if (response == null) {
			response = new DirectEntitlementResponse();
		}
    	return response;
    }
}
