/*
 * Exposes the user's sign-in state and token to JavaScript and can open the sign-in screen.
 * getInitJson sends the current state under the service name. onActivate subscribes to the
 * provider's authentication-changed signal, and also to the token signal when the provider is an
 * EntitlementService, so later changes are pushed through sendUpdate. All of these payloads are
 * built by getUpdateJson; the token update is the same payload without the authentication fields.
 */
package com.ixvevo.android.discover.jsapi;

import android.app.Activity;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.signal.Signal;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class AuthenticationApi extends JsApiService {

	private AuthenticationProvider _authenticationProvider;
	/**
	 * Both handlers stay null until onActivate creates and subscribes them.
	 */
	private Signal.Handler<Boolean> _authenticationChangedHandler = null;
	private Signal.Handler<String> _tokenChangedHandler = null;
	
	@Inject
	AuthenticationApi(AuthenticationProvider authenticationProvider) {
		_authenticationProvider = authenticationProvider;
	}

	@Override
	public String getName() {
		return "authenticationService";
	}

	@Override
	public JSONObject onActivate() {

		_authenticationChangedHandler = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(Boolean isAuthenticated) {
				try {
					// Passing a null path leaves the path key out, because org.json's put removes
					// a key whose value is null.
					sendUpdate(getUpdateJson(null, isAuthenticated));
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
			}
		};
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);

		if(_authenticationProvider instanceof EntitlementService) {

			_tokenChangedHandler = new Signal.Handler<String>() {
				@Override
				public void onDispatch(String token) {
					try {
						// The dispatched token is ignored; getUpdateJson reads the token again
						// from the EntitlementService.
						sendUpdate(getTokenUpdateJson(null));
					} catch (JSONException e) {
						DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
					}
				}
			};
			EntitlementService entitlementService = (EntitlementService) _authenticationProvider;
			entitlementService.getTokenChangedChangedSignal().add(_tokenChangedHandler);
		}

		return super.onActivate();
	}

	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;

		try {
			// init stays null if getUpdateJson throws.
			init = getUpdateJson(this.getName(), _authenticationProvider.isAuthenticated());
		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}

		return init;
	}

	@Override
	protected void call(JsApiAction action) {
		try {
			String method = action.data.getString("method");
			if (method.equals("displaySignIn")) {
				// The sign-in screen opens only while the user is signed out and only when the
				// current activity is a LibraryActivity. Otherwise the request is dropped, and any
				// other method name is ignored without a log.
				if(!_authenticationProvider.isAuthenticated()) {
					final Activity currentActivity = MainApplication.getCurrentActivity();
					if (currentActivity instanceof LibraryActivity) {
						// runOnUiThread makes showAuthentication run on the activity's UI thread,
						// whatever thread call runs on.
						currentActivity.runOnUiThread(new Runnable() {
							public void run() {
								((LibraryActivity)currentActivity).showAuthentication();
							}
						});
					}
				}
			}
		} catch (JSONException e) {
			DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
		}
	}

	private JSONObject getTokenUpdateJson(String path) throws JSONException {
		return getUpdateJson(path, null);
	}

	/**
	 * Token and user name come only from an EntitlementService and default to empty strings. A
	 * null isUserAuthenticated leaves out both the flag and the user name. Example: with a
	 * provider that is not an EntitlementService, a null path and true, the result is
	 * {"update":{"isUserAuthenticated":true,"userName":"","token":""}}.
	 */
	private JSONObject getUpdateJson(String path, Boolean isUserAuthenticated) throws JSONException {
		JSONObject root = new JSONObject();
		JSONObject update = new JSONObject();

		String userName = null;
		String token = null;

		if(_authenticationProvider instanceof EntitlementService) {
			EntitlementService entitlementService = (EntitlementService) _authenticationProvider;

			token = entitlementService.getToken();
			userName = entitlementService.getUserName();
		}

		root.put("path", path);

		if (isUserAuthenticated != null) {
			update.put("isUserAuthenticated", isUserAuthenticated);
			update.put("userName", userName == null ? "" : userName);
		}

		update.put("token", token == null ? "" : token);

		root.put("update", update);

		return root;
	}

}
