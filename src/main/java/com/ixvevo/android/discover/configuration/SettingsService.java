/*
 * Serves app settings by key, starting from the map that LocalSettingsReader loads and then
 * overwriting a fixed set of endpoint keys with values from the configuration service. The
 * constructor starts that fetch only when a configuration service origin is set. If the device is
 * offline, it waits for a network-change signal. A getString call for an endpoint key can also run
 * the fetch on the caller's thread. The typed getters all parse the string that getString returns.
 */
package com.ixvevo.android.discover.configuration;

import android.net.NetworkInfo;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.TargetDimension;
import com.ixvevo.android.discover.library.model.Marketplace;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@SuppressWarnings("unchecked")
@Singleton
public class SettingsService {

    /**
     * This map is shared between caller threads and the background refresher, which writes
     * endpoint entries into it.
     */
    private Map<String, Object> _settings;
    private ConfigService _configService;
    private LocalSettingsReader _localSettingsReader;
    private BackgroundExecutor _backgroundExecutor;
    private NetworkUtils _networkUtils;

    /**
     * Maps each local setting key to the key under which the configuration service's endpoints
     * response holds that endpoint.
     */
    static Map<String, String> _endpointMap = new HashMap<String, String>();

    static
    {
        _endpointMap.put("Endpoints/DirectEntitlement", "external_signin");
        _endpointMap.put("Endpoints/DirectEntitlementVersion", "external_signin_version");
        _endpointMap.put("Endpoints/ExplodedContentService", "exploded_content");
        _endpointMap.put("Endpoints/FulfillmentEdge", "edge");
        _endpointMap.put("Endpoints/FulfillmentOrigin", "origin");
        _endpointMap.put("Endpoints/EntitlementOrigin", "entitlement");
        _endpointMap.put("Endpoints/LoggingService", "logging");
    }

    private Runnable _endpointSettingsRefresher = new Runnable() {
        // The method is synchronized on the Runnable itself, so the background run and a direct
        // run from getString never overlap. The first check lets a second caller skip the service
        // call once endpoints have already been retrieved.
        public synchronized void run() {
            if (!_configService.hasRetrievedEndpoints()) {
                ConfigService.ViewerRoleResponse viewerRoleConfig = _configService.getViewerRoleEndpoints(getString("Endpoints/ConfigurationServiceOrigin"),
                        getString("AccountId"), getString("IntegratorId"), null);

                // This is checked again after the call because the request can fail. In that case
                // the local settings stay unchanged, and a registered network handler stays
                // attached so it can retry.
                if (_configService.hasRetrievedEndpoints()) {
                    DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : Apply configuration from service: ");
                    for (Map.Entry<String, String> pair : _endpointMap.entrySet()) {
                        DpsLog.d(DpsLogCategory.CONFIG, "[Configuration Service] : " + pair.getKey() + " : " + viewerRoleConfig.endpoints.get(pair.getValue()));
                        String value = viewerRoleConfig.endpoints.get(pair.getValue());
                        // When a local value exists, the service URL keeps its own root, and the
                        // local value's path is appended through replaceRootPath.
                        if (_settings.containsKey(pair.getKey())) {
                            String tempValue = replaceRootPath(value, _settings.get(pair.getKey()).toString());
                            value = tempValue;
                        }
                        _settings.put(pair.getKey(), value);
                    }
                    // we have a result, stop listening for network status changed
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                }
            }
        }
    };

    private Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
        @Override
        public void onDispatch(NetworkInfo networkInfo)
        {
            // This runs on every network change, but it only schedules a refresh while the device
            // is online. The refresher removes this handler after a successful retrieval.
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
        }
    };

    @Inject
    public SettingsService(final ConfigService configService, final LocalSettingsReader localSettingsReader, BackgroundExecutor backgroundExecutor, NetworkUtils networkUtils) {
        _configService = configService;
        _localSettingsReader = localSettingsReader;
        _backgroundExecutor = backgroundExecutor;
        _networkUtils = networkUtils;
        // The settings must be loaded before the getString call below, because getString reads
        // from this map.
        _settings = _localSettingsReader.getSettings();

        if (!Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin"))) {
            if (_networkUtils.isOnline()) {
                _backgroundExecutor.execute(_endpointSettingsRefresher);
            }
            else {
                // When offline, the fetch is deferred until the network-change handler sees the
                // device come back online.
                _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
            }
        }
        else {
            DpsLog.w(DpsLogCategory.CONFIG, "No config service endpoint found");
        }
    }

    /**
     * Takes the protocol, host and port from the service URL and joins the two paths. For example,
     * a service path of /base and a local path of /v1 give /base/v1. If either string fails to
     * parse, the local value is returned unchanged.
     */
    private String replaceRootPath(String configEndpoint, String fullPathProvidedConfigEndpoint) {
        URL srcURL, destURL;
        try {
            srcURL = new URL(configEndpoint);
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from configuration service." + configEndpoint);
            return fullPathProvidedConfigEndpoint;
        }
        try {
            destURL = new URL(fullPathProvidedConfigEndpoint);
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when parse Url from setting." + fullPathProvidedConfigEndpoint);
            return fullPathProvidedConfigEndpoint;
        }

        URL endpoint = srcURL;
        try {
            // A port of -1 from a URL with no explicit port is passed through, so the composed URL
            // also has no explicit port.
            endpoint = new URL(srcURL.getProtocol(), srcURL.getHost(), srcURL.getPort(), srcURL.getPath() + destURL.getPath());
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.CONFIG, "Error when composing Url from setting.");
        }

        return endpoint.toString();
    }

    public String getString(final String key) {
        // The nested lookup of the origin key cannot recurse, because that key is not in
        // _endpointMap. Reading an endpoint key while online but not yet retrieved runs the fetch
        // synchronously on the calling thread.
        if (_endpointMap.containsKey(key) && !Strings.isNullOrEmpty(getString("Endpoints/ConfigurationServiceOrigin")) && !_configService.hasRetrievedEndpoints() && _networkUtils.isOnline()) {
            _endpointSettingsRefresher.run();
        }

        return (String) _settings.get(key);
    }

    public Integer getInteger(final String key) {
        String value = getString(key);
        // Ints.tryParse returns null for text that is not an integer or that overflows an int, so
        // callers get null rather than an exception.
        return value != null ? Ints.tryParse(value) : null;
    }

    public Float getFloat(final String key) {
        String value = getString(key);
        return value != null ? Floats.tryParse(value) : null;
    }

    public Boolean getBoolean(final String key) {
        String value = getString(key);
        Boolean returnVal = null;
        if (value != null) {
            // Only "true" or "false", ignoring case, are recognised. Any other text, such as "1"
            // or "yes", gives null.
            if ("true".equalsIgnoreCase(value)) {
                returnVal = true;
            } else if ("false".equalsIgnoreCase(value)) {
                returnVal = false;
            }
        }
        return returnVal;
    }

    public Marketplace getMarketplace() {
        Marketplace m = Marketplace.NONE;
        try {
            // A missing Marketplace setting makes equals throw a NullPointerException, which the
            // catch turns into NONE. Unrecognised values also give NONE.
            m = (getString("Marketplace").equals("GooglePlay")) ? Marketplace.GOOGLE :
                (getString("Marketplace").equals("Amazon")) ? Marketplace.AMAZON :
                (getString("Marketplace").equals("Samsung")) ? Marketplace.SAMSUNG :
                    Marketplace.NONE;
        } catch (Throwable e) {
            // if the setting is missing, leave as NONE
        }

        return m;
    }

    public Collection<TargetDimension> getSupportedRenditions() {
        // This reads the raw map without the endpoint refresh and relies on the reader having
        // stored a collection under this key.
        return (Collection<TargetDimension>) _settings.get("SupportedRenditions");
    }

    public String getSupportedRenditionsAsServerString() {
        Collection<TargetDimension> dims = getSupportedRenditions();
        // Each element is rendered with its toString and joined with commas. Both a null and an
        // empty collection give null.
        if (dims != null && dims.size() > 0) {
            return Joiner.on(",").join(dims);
        } else {
            return null;
        }

    }

    public boolean isAdobeContentViewer() {
        // Returns true when AccountId is missing or empty.
        return Strings.isNullOrEmpty(getString("AccountId"));
    }
}
