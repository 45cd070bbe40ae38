/*
 * Reports client events to a remote logging endpoint as one HTTP request per event. Callers use
 * either the logClientEvent overloads directly or a builder from createLogBuilder. The detailed
 * overload flattens article, size and reason fields, plus an optional payload, into a
 * space-separated key=value string and passes it to the short overload. The short overload adds
 * externalErrorCode and errorType, then queues sendClientEventInBackground. That runs
 * sendClientEvent on the background executor, which resolves the endpoint from settings, adds
 * device query parameters and logs the outcome instead of throwing.
 */
package com.ixvevo.android.discover.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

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

/**
 * The matching inject adapter passes true for singleton, so the graph shares a single instance.
 */
@Singleton
public class LoggingService
{
    // Injected dependencies
    @Inject SettingsService _settingsService;
    @Inject DeviceUtils _deviceUtils;
    @Inject HttpUtils _httpUtils;
    @Inject BackgroundExecutor _backgroundExecutor;
    
    /**
     * toString gives the wire code, which sendClientEvent sends as the "code" query parameter.
     */
    public enum ClientEvent
    {
        VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
        VIEWER_CATALOG_ERROR("ViewerCatalogError"),
        VIEWER_MANIFEST_ERROR("ViewerManifestError"),
        VIEWER_ARTICLE_ERROR("ViewerArticleError"),
        VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
        VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
        VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
        VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
        ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted");
        
        private ClientEvent(String event)
        {
            _event = event;
        }
        
        private String _event;
        
        @Override
        public String toString()
        {
            return _event;
        }
    }
    
    /**
     * toString gives the value written as errorType=... in the property string.
     */
    public enum ClientEventErrorType
    {
        XML_PARSE("xmlParse"),
        JSON_PARSE("jsonParse"),
        INCOMPLETE_DOWNLOAD("jsonParse"),
        ENTITLEMENT("entitlement"),
        FAILURE_RESPONSE("failureResponse"),
        MISSING_DATA("missingData"),
        EXTRACTION("extraction"),
        VALIDATE("validate"),
        UNAVAILABLE("unavailable"),
        UNCATELOGED("uncateloged"),
        REGISTER_DEVICE("registerDevice");
        
        private ClientEventErrorType(String type)
        {
            _type = type;
        }
        
        private String _type;
        
        @Override
        public String toString()
        {
            return _type;
        }
    }
    
    /**
     * toString gives the value written under the key "underlayingReason".
     */
    public enum ClientEventUnderlyingReason
    {
        CANNOT_PARSE_RESPONSE("CannotParseResponse"),
        REQUEST_FAILED("RequestFailed"),
        MD5_MISMATCH("MD5Mismatch"),
        ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"),
        CANNOT_OPEN_ARCHIVE("CannotOpenArchive"),
        ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"),
        FILE_SYSTEM_ERROR("AccessFilesystemFailed"),
        ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"),
        CANNOT_ADD_RECEIPT("CannotAddReceipt"),
        PURCHASE_FAILED("PurchaseFailed"),
        CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"),
        MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
        WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
        USER_NOT_SIGNED_IN("UserNotSignedIn"),
        PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
        CANNOT_CONTACT_STORE("CannotContactStore"),
        CANNOT_LOAD_ARTICLE("CannotLoadArticle"),
        CANNOT_FIND_RECEIPT("CannotFindReceipt"),
        BILLING_SERVICE_FAILURE("BillingServiceFailure"),
        INVALID_BROKER("InvalidBroker"),
        ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
        PUBLICATION_CONFIGURATION("PublicationConfiguration"),
        UNKNOWN("unknown"),
        INVALID_PURCHASE("InvalidPurchase");
        
        private ClientEventUnderlyingReason(String reason)
        {
            _reason = reason;
        }
        
        private String _reason;
        
        @Override
        public String toString()
        {
            return _reason;
        }
    }
    
    /**
     * Every field is optional; getKeyValuePairsString drops the ones left null.
     */
    public static class ClientEventPayload
    {
        public String httpStatusCode;
        public String httpStatusString;
        public String message;
        public String requestUrl;
        public String entitlementTicket;
        
        public Map<String, String> getPropertiesMap()
        {
            Map<String, String> map = new HashMap<String, String>();
            
            map.put("httpStatusCode", httpStatusCode);
            map.put("httpStatusString", httpStatusString);
            map.put("message", message);
            map.put("requestUrl", requestUrl);
            map.put("entitlementTicket", entitlementTicket);
            
            return map;
        }
    }
    
    /**
     * The injected fields are still null when this returns. The adapter fills them right after, so
     * no method should be called in between.
     */
    @Inject
    public LoggingService()
    {
        
    }
    
    public LoggingServiceParameterBuilder createLogBuilder()
    {
        return new LoggingServiceParameterBuilder(this);
    }
    
    /**
     * The map gets externalErrorCode and errorType, and nulls are dropped when it is flattened.
     * With code "E1" and XML_PARSE, the properties read "externalErrorCode=E1 errorType=xmlParse"
     * in HashMap order. That string goes into the third argument, which is sent as "description",
     * and payload is sent as "data".
     */
    public void logClientEvent(final String publicationId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType clientEventErrorType, final String payload)
    {
        String event = null;
        String errorType = null;
        
        if(clientEvent != null)
            event = clientEvent.toString();
        
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("externalErrorCode", externalErrorCode);
        
        if(clientEventErrorType != null)
            errorType = clientEventErrorType.toString();
        
        map.put("errorType", errorType);
        
        String allProperties = getKeyValuePairsString(map);
        sendClientEventInBackground(publicationId, event, allProperties, payload);
    }
    
    /**
     * The four detail fields and the reason are flattened first. A non-null payload's properties
     * are then appended after one space, and the combined text becomes the payload of the short
     * overload.
     */
    public void logClientEvent(final String publicationId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType clientEventErrorType, final String integratorId, final String articleId, final String responseExpectedSize, final String responseActualSize, final ClientEventUnderlyingReason underlyingReason, final ClientEventPayload payload)
    {
        Map<String, String> map = new HashMap<String, String>();
        
        map.put("articleId", articleId);
        map.put("integratorId", integratorId);
        map.put("responseSizeActual", responseActualSize);
        map.put("responseSizeExpected", responseExpectedSize);
        
        String underlayingReason = null;
        
        if(underlyingReason != null)
            underlayingReason = underlyingReason.toString();
        
        map.put("underlayingReason", underlayingReason);
        
        String allProperties = getKeyValuePairsString(map);
        
        if(payload != null)
        {
            map = payload.getPropertiesMap();
            
            // If every payload field is null, the second flatten gives "", so the combined string
            // ends in a single space.
            allProperties += " " + getKeyValuePairsString(map);
        }
        
        logClientEvent(publicationId, clientEvent, externalErrorCode, clientEventErrorType, allProperties);
    }
    
    /**
     * Joins non-null entries as key=value with single spaces, in the map's iteration order. For
     * a=1, b=null, c=2 it builds "a=1 c=2 " and then trims it to "a=1 c=2". If every value is null
     * it returns "".
     */
    protected String getKeyValuePairsString(Map<String, String> map)
    {
        String builder = "";

        for(Map.Entry<String, String> entry : map.entrySet())
        {
            if (entry.getValue() != null)
                builder += String.format("%s=%s", entry.getKey(), entry.getValue()) + " ";
        }
        
        // Skipped when nothing was appended, so substring never runs on an empty string.
        if(Strings.isNullOrEmpty(builder) == false)
            builder = builder.substring(0, builder.length() - 1);    // strip the last space
            
        return builder;
    }
    
    public void sendClientEventInBackground(final String publicationId, final String clientEvent, final String externalErrorCode, final String payload)
    {
        // Keeps the service in a local because `this` inside the Runnable would refer to the
        // Runnable itself.
        final LoggingService _self = this;
        
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                _self.sendClientEvent(publicationId, clientEvent, externalErrorCode, payload);
            }
        };
        
        _backgroundExecutor.execute(runnable);
    }
    
    /**
     * Blocks on network I/O, so callers on the UI thread should use sendClientEventInBackground.
     */
    public void sendClientEvent(final String publicationId, final String clientEvent, final String externalErrorCode, final String payload)
    {
        String serviceUrl = getServiceUrl();
        
        // With no endpoint configured, the event is silently dropped.
        if (Strings.isNullOrEmpty(serviceUrl) == false)
        {
            HttpURLConnection conn = null;
            String logClientEventUrl = null;
            List<NameValuePair> queryParameters = getDefaultQueryParams();
            
            // Only non-empty values become query parameters; the default parameters are added even
            // when empty.
            if (Strings.isNullOrEmpty(publicationId) == false)
                queryParameters.add(new BasicNameValuePair("issueId", publicationId));
            
            if (Strings.isNullOrEmpty(clientEvent) == false)
                queryParameters.add(new BasicNameValuePair("code", clientEvent));
            
            if (Strings.isNullOrEmpty(externalErrorCode) == false)
                queryParameters.add(new BasicNameValuePair("description", externalErrorCode));
            
            if (Strings.isNullOrEmpty(payload) == false)
                queryParameters.add(new BasicNameValuePair("data", payload));
            
            try
            {
                logClientEventUrl = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
                
                conn = _httpUtils.createConnection(logClientEventUrl, queryParameters);
                
                // Connection may be null
                if (conn != null)
                {
                    // A read timeout of 5000 ms keeps a stalled server from holding an executor
                    // thread for long.
                    conn.setReadTimeout(5000);
                    conn.connect();
                    
                    // getResponseCode waits for the response status, so this is where the request
                    // actually completes.
                    if (HttpUtils.isHttpSuccessful(conn.getResponseCode()))
                    {
                        DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", conn.getURL().toString());
                    }
                    else
                    {
                        DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", conn.getResponseCode(), conn.getURL().toString());
                    }
                }
            }
            catch (IOException e)
            {
                // Only IOException is caught; runtime exceptions from createConnection or the
                // settings reach the executor.
                DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
            }
            finally
            {
                // Runs on success, on an error status and on IOException, so the connection is
                // released whichever way the request ends.
                if (conn != null)
                    conn.disconnect();
            }
        }
    }
    
    protected String getClientVersion()
    {
        return _deviceUtils.getClientVersion();
    }
    
    protected List<NameValuePair> getDefaultQueryParams()
    {
        // A new list is built on every call, so sendClientEvent can append to it without affecting
        // other requests.
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
        nvps.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
        nvps.add(new BasicNameValuePair("clientVersion", getClientVersion()));
        nvps.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
        nvps.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        
        return nvps;
    }
    
    /**
     * Prefers the logging endpoint and appends "loggingservice" unless it already ends with that,
     * so a value ending in "/api" becomes ".../api/loggingservice". If that setting is empty, the
     * fulfillment origin is used as it stands with no suffix. If both are empty, the result is
     * empty and sendClientEvent sends nothing.
     */
    protected String getServiceUrl()
    {
        String serviceUrl = _settingsService.getString("Endpoints/LoggingService");
        
        if (Strings.isNullOrEmpty(serviceUrl))
        {
            serviceUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
        }
        else
        {
            if (serviceUrl.endsWith("loggingservice") == false)
                serviceUrl = UriUtils.combinePathParts(serviceUrl, "loggingservice");
        }
        
        return serviceUrl;
    }
}
