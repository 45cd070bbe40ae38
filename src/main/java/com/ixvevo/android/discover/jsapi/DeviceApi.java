/*
 * Reports device identity, purchasing availability and network state to JavaScript. getInitJson
 * sends a snapshot under the service path. onActivate subscribes to the network-changed signal of
 * NetworkUtils, so each later change pushes fresh isOnline and networkType values through
 * sendUpdate.
 */
package com.ixvevo.android.discover.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.NetworkType;
import com.ixvevo.android.discover.utils.NetworkUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DeviceApi extends JsApiService {
	
	DeviceUtils _deviceUtils;
	NetworkUtils _networkUtils;
	PurchasingServiceFactory _purchasingServiceFactory;
	
	private Signal.Handler<NetworkInfo> _networkChangeHandler = null;

	@Inject
	DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory){
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_purchasingServiceFactory = purchasingServiceFactory;
	}
	
	@Override
	public String getName() {
		return "deviceService";
	}
	
	@Override
	protected JSONObject getInitJson() {
		JSONObject init = null;

		try {
			init = new JSONObject();
			JSONObject update = new JSONObject();

			init.put("path", this.getName());

			update.put("deviceId", _deviceUtils.getDeviceId());
			update.put("os", "Android " + Build.VERSION.RELEASE);
			update.put("deviceName", _deviceUtils.getDeviceName());
			// Purchasing counts as enabled exactly when the factory returns a non-null service.
			update.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
			update.put("isOnline", _networkUtils.isOnline());
			update.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
			// The visitor id reuses the device id.
			update.put("omnitureVisitorId", _deviceUtils.getDeviceId());

			init.put("update", update);

		} catch (JSONException e) {
			DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
		}
		return init;
	}

	@Override
	public JSONObject onActivate() {

		_networkChangeHandler = new Signal.Handler<NetworkInfo>() {
			@Override
			public void onDispatch(NetworkInfo networkInfo) {
				JSONObject json = new JSONObject();
				JSONObject update = new JSONObject();

				// Offline means a null NetworkInfo or one that is not connected, and then
				// networkType is reported as UNKNOWN without asking NetworkType. The init
				// snapshot, by contrast, takes networkType straight from getNetworkInfo.
				boolean isOnline = (networkInfo != null && networkInfo.isConnected());

				try {
					update.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
					update.put("isOnline", isOnline);
					json.put("update", update);
				} catch (JSONException e) {
					DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
				}
				// The send sits after the try block, so it happens even when a put threw. This
				// payload carries no path key.
				sendUpdate(json);
			}
		};
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);


		return super.onActivate();
	}
}
