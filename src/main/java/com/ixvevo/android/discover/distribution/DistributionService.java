package com.ixvevo.android.discover.distribution;

import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.RefCountedBitmap;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.utils.HttpUtils;
import com.ixvevo.android.discover.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Client of the distribution (fulfillment) server. Catalogue, entitlement, manifest, metadata and
 * download-complete requests go to Endpoints/FulfillmentOrigin; preview images come from
 * Endpoints/FulfillmentEdge. Every origin request carries the entitlement ticket in its query.
 * Failures are logged and reported as null or false, so callers decide what a failure means.
 */
@Singleton
public class DistributionService {

	/**
	 * The folio list as the server answered it. responseCode is the HTTP status, 304 when nothing
	 * changed since the given last-modified date; descriptors is null unless the status is 2xx.
	 */
	public static class GetFoliosResponse {
		public List<FolioDescriptor> descriptors = null;
		public int responseCode = 0;
		public boolean ticketIsExpired = false;
		public String lastModified = null;

		@Override
		public String toString() {
			return MoreObjects.toStringHelper(this)
					.add("responseCode", responseCode)
					.add("ticketIsExpired", ticketIsExpired)
					.add("lastModified", lastModified)
					.add("descriptors", (descriptors != null) ? descriptors.size() : null)
					.toString();
		}
	}

	@Inject
	public DistributionService(HttpUtils httpUtils, SettingsService settingsService, EntitlementService entitlementService,
			DistributionXmlParser xmlParser, BitmapFactory bitmapFactory) {
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_entitlementService = entitlementService;
		_xmlParser = xmlParser;
		_bitmapFactory = bitmapFactory;
	}

	public boolean isAuthenticated() {
		return _entitlementService.isAuthenticated();
	}

	/**
	 * Gets the folio list. The last-modified date of an earlier list is sent as If-Modified-Since,
	 * and the renditions, if any, restrict the list to those target dimensions. Returns null if the
	 * server could not be reached or its answer could not be read.
	 */
	public GetFoliosResponse getFolios(String lastModified, String renditions) {
		List<NameValuePair> queryParams = getTicketParams();
		if (renditions != null) {
			queryParams.add(new BasicNameValuePair("targetDimension", renditions));
		}
		return requestFolios(queryParams, lastModified);
	}

	/**
	 * Gets the folio list entries for one product id. Returns null on failure, as getFolios does.
	 */
	public GetFoliosResponse getFolio(String productId) {
		List<NameValuePair> queryParams = getTicketParams();
		queryParams.add(new BasicNameValuePair("productId", productId));
		return requestFolios(queryParams, null);
	}

	/**
	 * Asks whether the publisher account may serve another download.
	 */
	public boolean verifyDownloadAllowed() {
		HttpURLConnection connection = null;
		boolean allowed = false;
		try {
			connection = _httpUtils.createConnection(getOriginUrl("/downloadAllowed"), getTicketParams());
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					allowed = _xmlParser.parseResult(connection.getInputStream());
				} else {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification failed with response code %d", connection.getResponseCode());
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while verifying that downloads are allowed.");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return allowed;
	}

	/**
	 * Asks the server whether this device may download the folio. Returns the folio as the server
	 * has it with the nonce for sendDownloadComplete, or null when the folio is not entitled or
	 * the request failed.
	 */
	public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
		HttpURLConnection connection = null;
		EntitlementVerificationResponse response = null;
		try {
			connection = _httpUtils.createConnection(getFolioUrl(folio, "/entitlement"), getTicketParams(), null, "POST");
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					response = _xmlParser.parseEntitlementVerification(connection.getInputStream());
				} else {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Entitlement verification for %s failed with response code %d", folio.getId(), connection.getResponseCode());
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while verifying the entitlement for %s", folio.getId());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	/**
	 * The folio's structure: sections and articles with their versions, sizes and checksums.
	 * Returns null on failure.
	 */
	public FolioDescriptor retrieveManifest(Folio folio) {
		return requestFolioDocument(getFolioUrl(folio, "/manifest"));
	}

	/**
	 * The folio's descriptive data: titles and descriptions of the folio and its articles. Returns
	 * null on failure.
	 */
	public FolioDescriptor retrieveMetadata(Folio folio) {
		return requestFolioDocument(getFolioUrl(folio, "/metadata"));
	}

	/**
	 * Tells the server that the folio is downloaded, with the nonce from verifyEntitlement. Returns
	 * whether the server accepted it.
	 */
	public boolean sendDownloadComplete(Folio folio, String downloadCompleteNonce) {
		HttpURLConnection connection = null;
		boolean accepted = false;
		List<NameValuePair> formEntity = new ArrayList<NameValuePair>();
		formEntity.add(new BasicNameValuePair("nonce", downloadCompleteNonce));
		try {
			connection = _httpUtils.createConnection(getFolioUrl(folio, "/downloadComplete"), getTicketParams(), formEntity, "POST");
			if (connection != null) {
				connection.connect();
				accepted = HttpUtils.isHttpSuccessful(connection.getResponseCode());
				if (!accepted) {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download complete for %s refused with response code %d", folio.getId(), connection.getResponseCode());
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while sending download complete for %s", folio.getId());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return accepted;
	}

	/**
	 * The URL of the folio's library preview for one orientation. The preview version is part of
	 * the URL, so a new preview never comes from a cache of the old one.
	 */
	public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
		int version = (orientation == Orientation.LANDSCAPE) ? folio.getLandscapePreviewVersion() : folio.getPortraitPreviewVersion();
		return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentEdge"),
				"/folios/" + folio.getId() + "/preview/" + orientation.name().toLowerCase(Locale.US) + "/" + version);
	}

	/**
	 * Downloads and decodes the folio's library preview. Blocks; returns null on failure.
	 */
	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) {
		HttpURLConnection connection = null;
		RefCountedBitmap bitmap = null;
		try {
			connection = _httpUtils.createConnection(getLibraryPreviewURL(folio, orientation), null);
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					InputStream responseStream = connection.getInputStream();
					try {
						byte[] data = ByteStreams.toByteArray(responseStream);
						bitmap = _bitmapFactory.decodeByteArray(data, 0, data.length);
					} finally {
						responseStream.close();
					}
				} else {
					DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, "Preview of %s failed with response code %d", folio.getId(), connection.getResponseCode());
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, ex, "Error while downloading the preview of %s", folio.getId());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return bitmap;
	}

	// ----------------------------------------------------------------------------------
	// Private methods
	// ----------------------------------------------------------------------------------
	private GetFoliosResponse requestFolios(List<NameValuePair> queryParams, String lastModified) {
		HttpURLConnection connection = null;
		GetFoliosResponse response = null;
		try {
			connection = _httpUtils.createConnection(getOriginUrl("/folios"), queryParams);
			if (connection != null) {
				if (!Strings.isNullOrEmpty(lastModified)) {
					connection.setRequestProperty("If-Modified-Since", lastModified);
				}
				connection.connect();

				GetFoliosResponse folios = new GetFoliosResponse();
				folios.responseCode = connection.getResponseCode();
				// The server answers 401 only for a ticket it did not issue.
				folios.ticketIsExpired = folios.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED;
				if (HttpUtils.isHttpSuccessful(folios.responseCode)) {
					folios.lastModified = connection.getHeaderField("Last-Modified");
					folios.descriptors = _xmlParser.parseFolios(connection.getInputStream());
				}
				response = folios;
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while getting the folio list.");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return response;
	}

	private FolioDescriptor requestFolioDocument(String url) {
		HttpURLConnection connection = null;
		FolioDescriptor descriptor = null;
		try {
			connection = _httpUtils.createConnection(url, getTicketParams());
			if (connection != null) {
				connection.connect();
				if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
					descriptor = _xmlParser.parseFolioDocument(connection.getInputStream());
				} else {
					DpsLog.e(DpsLogCategory.DISTRIBUTION, "Request for %s failed with response code %d", url, connection.getResponseCode());
				}
			}
		} catch (IOException ex) {
			DpsLog.e(DpsLogCategory.DISTRIBUTION, ex, "Error while requesting %s", url);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		return descriptor;
	}

	private List<NameValuePair> getTicketParams() {
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		queryParams.add(new BasicNameValuePair("ticket", _entitlementService.getTicket()));
		return queryParams;
	}

	private String getOriginUrl(String path) {
		return UriUtils.combinePathParts(_settingsService.getString("Endpoints/FulfillmentOrigin"), path);
	}

	private String getFolioUrl(Folio folio, String path) {
		return getOriginUrl("/folios/" + folio.getId() + path);
	}

	// ----------------------------------------------------------------------------------
	// Injected Fields
	// ----------------------------------------------------------------------------------
	private final HttpUtils _httpUtils;
	private final SettingsService _settingsService;
	private final EntitlementService _entitlementService;
	private final DistributionXmlParser _xmlParser;
	private final BitmapFactory _bitmapFactory;
}
