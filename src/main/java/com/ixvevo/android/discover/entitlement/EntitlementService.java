/*
 * Keeps this device's entitlement ticket, login state, auth token and user name, mirrors each in
 * the EntitlementPrefs shared preferences, and talks to the entitlement server over HTTP POST.
 * getTicket is the central entry point: it loads or registers a ticket, then works off pending
 * re-registration, logout and authentication. That pending work is recorded as persisted flags by
 * the queue methods or by a failed logout. Server replies are parsed into a TicketResponse and fed
 * through updateFromTicketResponse, which updates the shared ticket and login state. Changes to
 * login state and token are announced through two signals created in the constructor.
 */
package com.ixvevo.android.discover.entitlement;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementException;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementsRetrievalException;
import com.ixvevo.android.discover.library.model.Marketplace;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.purchasing.Receipt;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.SharedPreferencesFactory;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * A singleton, so every caller shares the cached fields and flags; the getters read the in-memory
 * field and load it from preferences only while it is still null.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
	
	@Inject
	public EntitlementService(SignalFactory signalFactory, BackgroundExecutor backgroundExecutor, SharedPreferencesFactory sharedPreferencesFactory) {
		_sharedPreferencesFactory = sharedPreferencesFactory;
		_signalFactory = signalFactory;
		_backgroundExecutor = backgroundExecutor;
		
		// Both signals must exist before setToken or setAuthenticationValue run, since those
		// dispatch on them without a null check.
		_authenticationChangedSignal = _signalFactory.createSignal();
		_tokenChangedSignal = _signalFactory.createSignal();
		
		// Do this once on a background thread. No need to do every time.
		_backgroundExecutor.execute(new Runnable() {
			
			@Override
			public void run() {
				// isAuthenticated seeds the same value itself when it finds the field null, so the
				// service still answers correctly if this task hasn't run yet.
				seedAuthenticationValue();
			}
		});
	}
	
	/**
	 * Retrieves the Entitlement ticket if it exists, or creates a new one if it doesn't.
	 * This should only be called after all other service classes have been configured with the proper information.
	 * This method may result in HTTP activity.
	 * @return The Entitlement ticket associated with this device.
	 */
	public synchronized String getTicket() {
		// Memory first, then preferences; the server is asked only when both have no ticket.
		if (_ticket == null) {
			// Try to get it from local storage
			SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
			_ticket = preferences.getString("entitlementTicket", null);
		}
		
		if (_ticket == null) {
			// No ticket found locally
			try {
				// registerDevice returns null on any failure, and setTicket(null) then throws the
				// IllegalArgumentException caught below. On success registerDevice has already
				// stored the ticket through updateFromTicketResponse, so this setTicket sees an
				// equal value and does nothing.
				String ticket = registerDevice(null);
				setTicket(ticket);
			}
			catch (IllegalArgumentException e) {
				// Registration gave no ticket. Just set ticket to null.
				_ticket = null;
			}
		}
		else if (isReregisterQueued()) { // Ticket exists. Check if we've queued a need to re-register.
			// Sends the current ticket along. A null result keeps the old ticket, and because
			// registerDevice clears the re-register flag only on success, the next call tries
			// again.
			String ticket = registerDevice(_ticket);
			if (ticket != null) {
				setTicket(ticket);
			}
		}
		
		// A queued logout needs a ticket for its request; without one the flag is simply dropped.
		if (isLogoutQueued()) {
			if (_ticket != null) {
				logout();
			}
			else {
				setLogoutQueued(false);
			}
		}
		// Queued authentication waits while a re-registration is pending and runs only if the user
		// is still logged in, resending the stored token. A missing token or a thrown failure
		// leaves the flag set, because the private authenticate clears it only after a request
		// that didn't throw.
		if (isAuthenticateQueued() && !isReregisterQueued()) {
			if (isAuthenticated()) {
				try {
					authenticate(getToken());
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			else {
				setAuthenticateQueued(false);
			}
		}
		
		return _ticket;
	}
	
	/**
	 * Returns null whenever the user is not authenticated, even if a token is cached or stored;
	 * otherwise loads it from preferences once while the field is null.
	 */
	public String getToken() {
		String token = null;
		if(isAuthenticated()) {
			if(_token == null) {
				// Try to get it from local storage
				SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
				_token = preferences.getString("entitlementToken", null);
			}

			token = _token;
		}
		return token;
	}
	
	public String getUserName() {
        String username = null;
        if (isAuthenticated()) {
            // Same lazy load as getToken, keyed by entitlementLoginName, and likewise hidden while
            // logged out.
            if (_userName == null) {
                // Try to get it from local storage
                SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
                _userName = preferences.getString("entitlementLoginName", null);
            }

            username = _userName;
        }
        return username;
    }
	
	/**
	 * Specifies that this device has purchased an issue with the passed in receipt.
	 * @param issueId The ID of the purchased issue.
	 * @param receipt The store receipt generated. 
	 * @throws EntitlementException 
	 * @throws IOException 
	 */
	public void registerReceipt(String issueId, Receipt receipt) throws EntitlementException, IOException {
		HttpURLConnection connection = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		List<NameValuePair> formEntity = new ArrayList<NameValuePair>(); 
		
		// Create the query string parameters.
		BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", getTicket());
		queryParams.add(ticketPair);
		
		// Create the form entity
		BasicNameValuePair receiptPair = new BasicNameValuePair("receipt", receipt.toString());
		formEntity.add(receiptPair);
		
		try {
			// Create the POST request.
			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			url = url + _settingsService.getString("AccountId");
			url = url + "/issues/" + issueId + "/receipt";
			// If createConnection returns null, nothing is sent and the method returns without
			// error.
			connection = _httpUtils.createConnection(url, queryParams, formEntity, "POST");
			
			// Perform the connection.
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					// Parse the ticket from the response.
					InputStream responseStream = connection.getInputStream();
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(responseStream);
					// A successful reply carries a ticket response, so posting a receipt can also
					// change the stored ticket and login state.
					updateFromTicketResponse(ticketResponse);
				}
				else {
					InputStream responseStream = connection.getErrorStream();
					// The error body is handed to the parser's receipt-error method. IOException
					// and EntitlementException are not caught in this method and reach the caller.
					_xmlParser.throwReceiptRegistrationError(responseStream);
				}
			}
		}
		catch (EntitlementParserException ex) {
			// Only parser failures are absorbed: they are logged and reported as an
			// entitlement-rejection client event carrying the current ticket.
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
			LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
			payload.message = ex.getMessage();
			// This getTicket call can trigger HTTP work of its own.
			payload.entitlementTicket = getTicket();
			_loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
				.setPayload(payload)
				.send();
		}
		finally {
			if (connection != null) {
				// Disconnecting in finally releases the connection on every path, including thrown
				// exceptions.
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Specifies that this device has purchased a subscription with the passed in receipt.
	 * @param receipt The store subscription receipt generated. 
	 * @throws EntitlementException 
	 * @throws IOException 
	 */
	public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {
		HttpURLConnection connection = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		List<NameValuePair> formEntity = new ArrayList<NameValuePair>(); 
		
		// Create the query string parameters.
		BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", getTicket());
		queryParams.add(ticketPair);
		
		// Create the form entity
		BasicNameValuePair receiptPair = new BasicNameValuePair("receipt", receipt.toString());
		formEntity.add(receiptPair);
		
		try {
			// Create the POST request.
			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");
			url = url + _settingsService.getString("AccountId");
			url = url + "/receipt";
			connection = _httpUtils.createConnection(url, queryParams, formEntity, "POST");
			
			// Perform the connection.
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					// Parse the ticket from the response.
					InputStream responseStream = connection.getInputStream();
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(responseStream);
					updateFromTicketResponse(ticketResponse);
				}
				else {
					InputStream responseStream = connection.getErrorStream();
					_xmlParser.throwReceiptRegistrationError(responseStream);
				}
			}
		}
		catch (EntitlementParserException ex) {
			// Unlike registerReceipt, a parser failure here is only logged locally, and no client
			// event is sent.
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
	
	/**
	 * Gets a response containing all entitlements.
	 * @return A list of all entitlements on this device.
	 * @throws EntitlementException 
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException {
		// An empty product list sends no productId fields; this overload uses that to request
		// every entitlement.
		return _getEntitlements(new ArrayList<String>());
	}
	
	/**
	 * Gets a response containing the list of entitlements specified by the passed in product IDs.
	 * @param productIds The list of product IDs to check.
	 * @return A list of entitlements related to the passed in product IDs.
	 * @throws EntitlementException 
	 */
	public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
		// With an empty list this overload returns an empty result without contacting the server,
		// so it never fetches everything.
		if (productIds.isEmpty()) {
			return new ArrayList<Entitlement>();
		}
		return _getEntitlements(productIds);
	}
	
	@Override
	public boolean isAuthenticated()
	{
		// Null means preferences haven't been read yet; the seed falls back to false when nothing
		// was stored.
		if(_isAuthenticated == null) {
			seedAuthenticationValue();
		}
		
		return _isAuthenticated;
	}
	
	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}
	
	public Signal<String> getTokenChangedChangedSignal() {
		return _tokenChangedSignal;
	}
	
	@Override
	public void logout() {
		HttpURLConnection connection = null;
		
		// Runs when logged in or when an earlier logout is pending, and does nothing otherwise.
		// Local state is cleared before the request, so listeners see the logout even if the
		// server call fails.
		if (isAuthenticated() || isLogoutQueued()) {
			setAuthenticationValue(false);
			setToken(null);
			setUserName(null);
			// Clearing the flag first keeps the getTicket call below from re-entering logout
			// through its queued-logout branch.
			setLogoutQueued(false);
			// Create the Logout request string
			List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
			
			// Create the query parameters.
			BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", getTicket());
			queryParams.add(ticketPair);
			try {
				String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout"); 
				// No form body; the ticket goes only in the query string.
				connection = _httpUtils.createConnection(url, queryParams, null, "POST");
				// Perform the connection.
				if (connection != null) {
					connection.connect();
					if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
						// Parse the ticket from the response.
						InputStream responseStream = connection.getInputStream();
						TicketResponse ticketResponse = _xmlParser.parseTicketResponse(responseStream);
						// The reply's login state is applied, and a logged-out reply clears the
						// queued flag once more.
						updateFromTicketResponse(ticketResponse);
					}
					else {
						InputStream responseStream = connection.getErrorStream();
						_xmlParser.throwTicketParseError(responseStream);
					}
				}
			}
			catch (Exception ex) {
				// Retry the logout on the next ticket request.
				setLogoutQueued(true);
				// Every exception re-queues the logout, but only these three types are logged; any
				// other type is re-queued without a log entry.
				if (ex instanceof IOException)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while authenticating.");
				}
				else if (ex instanceof EntitlementParserException)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while parsing authentication response.");
				}
				else if (ex instanceof EntitlementException)
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Unsuccessful response from the entitlement server.");
				}
			}
			finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}
	
	@Override
	public boolean authenticate(String username, String password, String token) throws Exception {
		// Rejects a call that has no token and is missing either username or password. For
		// example, token "" with username "a" and password "" throws INVALID_CREDENTIALS, while a
		// non-empty token alone is enough.
		if(Strings.isNullOrEmpty(token) && (Strings.isNullOrEmpty(username) || Strings.isNullOrEmpty(password)))
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
		}

		if(Strings.isNullOrEmpty(token)) {
			// Without a token, the credentials are exchanged for one. Both a 2xx code and a
			// non-empty token are required; anything else throws INVALID_CREDENTIALS.
			DirectEntitlementResponse response = _directEntitlementService.getToken(username, password);

			if(HttpUtils.isHttpSuccessful(response.httpResponseCode) && !Strings.isNullOrEmpty(response.token))  {
				setUserName(username);
				setToken(response.token);
				token = response.token;
			}
			else {
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
			}
		}
		
		// Stores a caller-supplied token; on the credential path the token is already stored, so
		// setToken finds it equal and does nothing.
		setToken(token);
		// The private overload's return value is not used; the result is read back from
		// isAuthenticated, which its reply has already updated.
		authenticate(token);

		return isAuthenticated();
	}

	
	/**
	 * Only sets the persisted flag; the re-registration itself happens on the next getTicket call.
	 */
	public void queueReregisterDevice() {
		setReregisterQueued(true);
	}
	
	/**
	 * Also only a flag: the next getTicket authenticates if the user is logged in and no
	 * re-registration is pending.
	 */
	public void queueAuthenticate() {
		setAuthenticateQueued(true);
	}
	
	// ----------------------------------------------------------------------------------
	// Protected methods
	// ----------------------------------------------------------------------------------
	/**
	 * Sets the value of the Entitlement ticket associated with this Android.
	 * This method will throw an IllegalArgumentException if the ticket is empty or null.
	 * @param ticket The Entitlement ticket associated with this Android.
	 */
	protected synchronized void setTicket(String ticket) {
		// Re-setting the current ticket is a no-op. Any other value is validated first, so null or
		// empty throws before the field or preferences change.
		if (_ticket == null || !_ticket.equals(ticket)) {
			// Verify the passed in ticket.
			if (Strings.isNullOrEmpty(ticket)) {
				// Throw an exception.
				throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
			}
			_ticket = ticket;
			
			// Store the new ticket locally.
			SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("entitlementTicket", _ticket);
			// apply writes preferences asynchronously, but the field is already updated, so
			// readers of this instance see the new ticket at once.
			editor.apply();
		}
	}

	/**
	 * Registers the device and returns the ticket, or null if registration failed.
	 */
	protected String registerDevice(String existingTicket) {
		String ticket = null;
		HttpURLConnection connection = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
	
		// Modify the query parameters.
		String store = "android";
		// Store is amazon or samsung for those marketplaces, and android for every other
		// marketplace value.
		if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
			store = "amazon";
		}
		else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG) {
			store = "samsung";
		}
		BasicNameValuePair storePair = new BasicNameValuePair("store", store);
		queryParams.add(storePair);
		
		BasicNameValuePair deviceIdPair = new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId());
		queryParams.add(deviceIdPair);
		
		String supportedDimensions = _settingsService.getSupportedRenditionsAsServerString();
		if (supportedDimensions != null) {
			BasicNameValuePair supportedDimensionsPair = new BasicNameValuePair("targetDimension", supportedDimensions);
			queryParams.add(supportedDimensionsPair);
		}
		else {
			// Without known renditions the ticket gets registered with every dimension.
			BasicNameValuePair supportedDimensionsPair = new BasicNameValuePair("targetDimension",
					"all");
			queryParams.add(supportedDimensionsPair);
		}
		
		// Only a re-registration passes an existing ticket. getTicket passes null for a first
		// registration, which leaves the parameter out.
		if (!Strings.isNullOrEmpty(existingTicket)) {
			BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", existingTicket);
			queryParams.add(ticketPair);
		}
		
		// Create the POST request.
		try {
			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");
			// Uses the query-only createConnection overload, without the form body and method
			// arguments passed by the other requests here.
			connection = _httpUtils.createConnection(url, queryParams);
			
			// Perform the connection.
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					// Parse the ticket from the response.
					InputStream responseStream = connection.getInputStream();
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(responseStream);
					// updateFromTicketResponse has already persisted this ticket and the login
					// state by the time it is returned.
					ticket = updateFromTicketResponse(ticketResponse);
				}
				else {
					LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();
					// A non-success status is reported with its HTTP code, and ticket stays null.
					payload.httpStatusCode = Integer.toString(connection.getResponseCode());
					_loggingService.createLogBuilder()
						.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
						.setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
						.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
						.setPayload(payload)
						.send();
				}
			}
		}
		catch (IOException ex) {
			// Network and parser errors are reported as client events and logged, never thrown;
			// both make the method return null.
			_loggingService.createLogBuilder()
				.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
				.setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
				.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
				.send();
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex, "Error while registering the device.");
		}
		catch (EntitlementParserException ex) {
			_loggingService.createLogBuilder()
			.setClientEvent(LoggingService.ClientEvent.VIEWER_ENTITLEMENT_REJECTION)
			.setClientEventErrorType(LoggingService.ClientEventErrorType.REGISTER_DEVICE)
			.setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
			.send();
			DpsLog.e(DpsLogCategory.ENTITLEMENT, ex);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// The re-register flag is cleared only when a ticket came back, so a failed attempt is
		// retried on the next getTicket.
		if (ticket != null) {
			setReregisterQueued(false);
		}
		return ticket;
	}
	
	/**
	 * Updates the ticket and the authentication state from the ticket response.
	 * @param ticketResponse
	 * @return The ticket contained in the response, or null.
	 */
	protected String updateFromTicketResponse(TicketResponse ticketResponse) {
		// A logged-out reply already satisfies any pending logout, so that flag is cleared.
		if(!ticketResponse.isLoggedIn)
		{
			setLogoutQueued(false);
		}
		
		this.setAuthenticationValue(ticketResponse.isLoggedIn);
		// A null ticket in the reply leaves the current ticket unchanged. The null is still
		// returned, and registerDevice treats it as failure.
		if (ticketResponse.ticket != null) {
			setTicket(ticketResponse.ticket);
		}
		return ticketResponse.ticket;
	}
	
	/**
	 * Stores the auth token of the first integrator, if there is one.
	 */
	protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integratorDetails) {
		// Only the first integrator's token is used; a null or empty list, or an empty token,
		// leaves the stored token as it is.
		if(integratorDetails != null && integratorDetails.size() > 0) {
			IntegratorDetails integratorDetail = integratorDetails.get(0);
			
			String token = integratorDetail.authToken;
			if(!Strings.isNullOrEmpty(token)) {
				setToken(token);
			}
		}
	}
	// ----------------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------------
    private void seedAuthenticationValue()
    {
		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
		// Overwrites the field on every call; a missing key reads as false.
		_isAuthenticated = preferences.getBoolean("entitlementLoggedIn", false);
    }
    
    private void setToken(String token) {
   	 	// Persists and dispatches whenever the cached token is null or differs from the new one;
   	 	// with both null, null is written and dispatched again.
   	 	if (_token == null || !_token.equals(token)) {
   	 	_token = token;
	   		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putString("entitlementToken", token);
	   		editor.apply();
	   		
	   		// Listeners receive the new token, which is null after a logout.
	   		_tokenChangedSignal.dispatch(_token);
	   	}
    }
    
    private void setUserName(String userName) {
   	 	if (_userName == null || !_userName.equals(userName)) {
   	 	_userName = userName;
	   		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putString("entitlementLoginName", userName);
	   		editor.apply();
    	}
    }
    
    private void setAuthenticationValue(boolean isAuthenticated)
    {
        // Comparing through isAuthenticated() loads the stored value first, so the write and the
        // signal happen only on a real change.
        if(isAuthenticated != isAuthenticated()) {
        	_isAuthenticated = isAuthenticated;
	   		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putBoolean("entitlementLoggedIn", _isAuthenticated);
	   		editor.apply();
    		
	   		_authenticationChangedSignal.dispatch(_isAuthenticated);
        }
    }

    private boolean isLogoutQueued()
    {
    	// Null marks a flag not yet read. Each of the three queued flags is read from preferences
    	// once and then served from memory.
    	if(_logoutQueued == null)
    	{
    	    SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    	    _logoutQueued = preferences.getBoolean("entitlementLogoutQueued", false);
    	}
    	return _logoutQueued;
    }
    
    private void setLogoutQueued(boolean logout)
    {
    	// Each queued-flag setter compares through its getter, so an unchanged value skips the
    	// preferences write.
    	if(logout != isLogoutQueued()) 
    	{
    		_logoutQueued = logout;
    		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putBoolean("entitlementLogoutQueued", _logoutQueued);
	   		editor.apply();
    	}
    }
    
    private boolean isAuthenticateQueued()
    {
    	if(_authenticateQueued == null)
    	{
    	    SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    	    _authenticateQueued = preferences.getBoolean("entitlementAuthenticateQueued", false);
    	}
    	return _authenticateQueued;
    }
    
    private void setAuthenticateQueued(boolean authenticate)
    {
    	if(authenticate != isAuthenticateQueued()) 
    	{
    		_authenticateQueued = authenticate;
    		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putBoolean("entitlementAuthenticateQueued", _authenticateQueued);
	   		editor.apply();
    	}
    }
    
    private boolean isReregisterQueued()
    {
    	if(_reregisterQueued == null)
    	{
    	    SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    	    _reregisterQueued = preferences.getBoolean("entitlementReregisterQueued", false);
    	}
    	return _reregisterQueued;
    }
    
    private void setReregisterQueued(boolean reregister)
    {
    	if(reregister != isReregisterQueued()) 
    	{
    		_reregisterQueued = reregister;
    		SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
	   		SharedPreferences.Editor editor = preferences.edit();
	   		editor.putBoolean("entitlementReregisterQueued", _reregisterQueued);
	   		editor.apply();
    	}
    }

	/**
	 * Posts to /accounts/{AccountId} with the ticket in the query string and one productId field
	 * per product. Returns the parsed list, or null when createConnection returns null.
	 */
	private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
		HttpURLConnection connection = null;
		List<Entitlement> issues = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		List<NameValuePair> formEntities = new ArrayList<NameValuePair>();
		
		// Create the query string parameters.
		BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", getTicket());
		queryParams.add(ticketPair);
		
		// Create the form entity
		for (String productId: productIds) {
			BasicNameValuePair productIdPair = new BasicNameValuePair("productId", productId);
			formEntities.add(productIdPair);
		}

		// Create the POST request.
		try {
			List<Header> requestHeaders = new LinkedList<Header>();
			
			// This is the only request here that sends extra headers.
			Header requestHeader  = new BasicHeader("x-api-version", "201402");
			requestHeaders.add(requestHeader);

			String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"),
					"/accounts/");
			connection = _httpUtils.createConnection(url +
					 _settingsService.getString("AccountId"),
					 queryParams,
					 formEntities,
					 requestHeaders,
					 "POST");

			if (connection != null)
			{
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode()))
				{
					// Parse the ticket from the response.
					InputStream responseStream = connection.getInputStream();
					EntitlementsResponse entitlementsResponse = _xmlParser.parseEntitlementsResponse(responseStream);
					// Entitlement replies also carry ticket and integrator data, so fetching
					// entitlements can change the ticket, login state and stored token.
					updateFromTicketResponse(entitlementsResponse.ticketResponse);
					updateFromIntegratorDetailsResponse(entitlementsResponse.integrators);
					
					issues = entitlementsResponse.entitlements;

					DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", issues);
				}
				else
				{
					InputStream responseStream = connection.getErrorStream();
					// issues is assigned only on the success branch above.
					_xmlParser.throwEntitlementsRetrievalError(responseStream);
				}
				
			}
		}
		catch (EntitlementParserException ex) {
			// Parser and network errors both become EntitlementsRetrievalException with
			// UNKNOWN_ERROR, keeping the original as the cause.
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", ex);
		}
		catch (IOException ex) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", ex);
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return issues;
	}

	/**
	 * Posts the token with the app ID and version to
	 * /integrators/{IntegratorId}/accounts/{AccountId}/tickets. A null or empty token returns
	 * false before any request is made.
	 */
	private boolean authenticate(String token) throws Exception {
		boolean isAuthenticated = false;
		if(Strings.isNullOrEmpty(token)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
			return false;
		}

		HttpURLConnection connection = null;
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		List<NameValuePair> formEntity = new ArrayList<NameValuePair>(); 
		
		// Create the query string parameters.
		// While a queued authentication is processed, use the _ticket member directly,
		// since getTicket() would run the queued authentication again.
		if(isAuthenticateQueued()) {
			BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", _ticket);
			queryParams.add(ticketPair);
		}
		else {
			BasicNameValuePair ticketPair = new BasicNameValuePair("ticket", getTicket());
			queryParams.add(ticketPair);
		}
		
		// Create the form entity
		BasicNameValuePair tokenPair = new BasicNameValuePair("authToken", token);
		formEntity.add(tokenPair);
		
		BasicNameValuePair applicationPair = new BasicNameValuePair("appId", _deviceUtils.getApplicationId());
		formEntity.add(applicationPair);
		
		BasicNameValuePair versionPair = new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion());
		formEntity.add(versionPair);
		
		try {
			try {
				// Create the POST request.
				String url = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/");
				url = url + _settingsService.getString("IntegratorId");
				url = url + "/accounts/";
				url = url + _settingsService.getString("AccountId");
				url = url + "/tickets";

				connection = _httpUtils.createConnection(url, queryParams, formEntity, "POST");
			}
			catch (Exception ex) {
				// Failures while building or opening the connection are wrapped in
				// EntitlementException with UNKNOWN_ERROR; errors from getResponseCode or the
				// parser propagate unwrapped.
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
			}

			if (connection != null) {
				try {
					connection.connect();
				}
				catch (Exception ex) {
					throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, ex.getMessage(), ex, true);
				}
				
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					// Parse the ticket from the response.
					InputStream responseStream = connection.getInputStream();
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(responseStream);
					// The login state in this reply decides the value returned below.
					updateFromTicketResponse(ticketResponse);
				}
				else
				{
					InputStream responseStream = connection.getErrorStream();
					_xmlParser.throwTicketParseError(responseStream);
				}
			}
		}
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		
		// Reached only when nothing was thrown, so a failed attempt leaves any queued
		// authentication for the next getTicket.
		if(isAuthenticateQueued()) {
			setAuthenticateQueued(false);
		}
		
		// Reflects the update from the reply, or the previous state when no connection was
		// created.
		isAuthenticated = isAuthenticated();
		return isAuthenticated;
	}

	// ----------------------------------------------------------------------------------
	// Injected Fields
	// ----------------------------------------------------------------------------------
	@Inject
	HttpUtils _httpUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	EntitlementXmlParser _xmlParser;
	@Inject
	DeviceUtils _deviceUtils;
	@Inject
	DirectEntitlementService _directEntitlementService;
	@Inject 
	LoggingService _loggingService;

	/**
	 * These three are set by the constructor rather than injected; the injected fields above are
	 * written by the Dagger adapter in this package.
	 */
	SharedPreferencesFactory _sharedPreferencesFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _backgroundExecutor;

	// ----------------------------------------------------------------------------------
	// Private Fields
	// ----------------------------------------------------------------------------------
	private String _ticket = null;
	/**
	 * Boxed so that null can mean "not read from preferences yet", which is different from a
	 * stored false.
	 */
	private Boolean _logoutQueued = null;
	private Boolean _authenticateQueued = null;
	private Boolean _reregisterQueued = null;
	
	/**
	 * Stays null until seeded by the constructor's background task or by isAuthenticated.
	 */
	private Boolean _isAuthenticated = null;
	/**
	 * Created once in the constructor and handed out by the two signal getters.
	 */
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
	private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;

	/**
	 * Caches of the stored token and user name; their getters hide them while logged out.
	 */
	private String _token = null;
	private String _userName = null;
}
