/*
 * Parses strings into Android Uri objects, rebuilds them as java.net.URI, resolves relative
 * references against a base, maps file URIs to File and tests schemes, validity and reachability.
 * The helpers build on each other: isResolvableUri combines isFileUri, isHttpUri and fileFromUri,
 * and isFileUriValid relies on fileFromUri throwing for non-file input.
 */
package com.ixvevo.android.discover.utils;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {
	public static final Uri stringToAndroidUri(String uriStr) {
		return Uri.parse(uriStr);
	}

	public static final URI stringToJavaUri(String uriStr) throws URISyntaxException {
		Uri uri = stringToAndroidUri(uriStr);

		String scheme = uri.getScheme();

		String fragment = uri.getFragment();

		// Opaque URIs such as "mailto:x" have no authority or path, so they take the three-part
		// constructor with the scheme-specific part; hierarchical ones are split into five parts.
		if (uri.isOpaque()) {
			String ssp = uri.getSchemeSpecificPart();

			return new URI(scheme, ssp, fragment);
		}
		else {
			String authority = uri.getAuthority();

			String path = uri.getPath();

			String query = uri.getQuery();

			return new URI(scheme, authority, path, query, fragment);
		}
	}

	/**
	 * Resolve a URI against a base URI (addresses relative url issues)
	 * @param base base URI that is used as reference against relative uri
	 * @param relative URI relative to the base URI
	 * @return The resolved URI
	 */
	public static final Uri resolveUri(Uri base, String relative) {
		Uri relativeUri = stringToAndroidUri(relative);
		if (!relativeUri.isAbsolute()) {
			// Usually only works with http Uri because appendPath is used. However appending the fragment of the relative Uri if any
			Uri.Builder builder = base.buildUpon();
			builder.appendEncodedPath(relativeUri.getEncodedPath());

			String fragment = relativeUri.getEncodedFragment();

			// Local files keep page# fragments only for PDF links
			if (base.getScheme().equalsIgnoreCase("file") && (fragment == null || !relative.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
				relativeUri = Uri.withAppendedPath(base, relative);
			} else {
				if (fragment != null) {
					builder.encodedFragment(fragment);
				}

				String query = relativeUri.getEncodedQuery();

				if (query != null) {
					builder.encodedQuery(query);
				}

				relativeUri = builder.build();
			}
		}

		// A relative string that is already absolute is returned unchanged.
		return relativeUri;

	}

	public static File fileFromUri(Uri uri) {
		if (uri == null) {
			throw new NullPointerException("URI must not be null.");
		}

		if (uri.isRelative() || !isFileUri(uri)) {
			throw new IllegalArgumentException("The URI must be an absolute file URI.");
		}

		return new File(uri.getPath());
	}

	public static boolean isFileUri(Uri uri)
	{
		return "file".equalsIgnoreCase(uri.getScheme());
	}
	
	public static boolean isHttpUri(Uri uri)
	{
		return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
	}

	public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils)
	{
		// A file URI must exist on disk, http and https need the network to be online, and any
		// other scheme counts as resolvable.
		return (isFileUri(uri) && fileFromUri(uri).exists()) || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline()));
	}

	public static boolean isUriValid(String urlString) {
		boolean valid = !Strings.isNullOrEmpty(urlString);
		if (valid) {
			Uri uri = UriUtils.stringToAndroidUri(urlString);
			// A string is valid only if it has a scheme, so "foo/bar" fails and "content:foo"
			// passes.
			valid = uri != null && uri.getScheme() != null;
		}
		return valid;
	}

	public static boolean isFileUriValid(String urlString) {
		boolean valid = !Strings.isNullOrEmpty(urlString);
		if (valid) {
			try {
				Uri uri = UriUtils.stringToAndroidUri(urlString);
				// Any exception, such as fileFromUri rejecting a non-file scheme, turns into
				// false.
				File file = UriUtils.fileFromUri(uri);
				valid = file != null;
			}
			catch (Exception e) {
				valid = false;
			}
		}
		return valid;
	}

	public static String combinePathParts(String part1, String part2) {
		// Joins the parts with exactly one slash: "a/"+"b", "a"+"/b" and "a/"+"/b" all give "a/b",
		// and "a"+"b" gets a slash inserted.
		if ((part1.endsWith("/") && !part2.startsWith("/"))
				|| (!part1.endsWith("/") && part2.startsWith("/")))
			return part1 + part2;
		else if (part1.endsWith("/") && part2.startsWith("/"))
			return part1 + part2.substring(1);
		else
			return part1 + "/" + part2;
	}

	public static String getMimeType(Uri resourceUri) {
		String type = null;
		// The type comes from the URI's file extension, and the result is null when MimeTypeMap
		// knows no type for it.
		String extension = MimeTypeMap.getFileExtensionFromUrl(resourceUri.toString());
		if (extension != null)
			type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type;
	}
}
