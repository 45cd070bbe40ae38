/*
 * Checks whether the APK's assets contain an index.html directly inside the banner or library
 * folder. Both methods list a single asset folder without descending into subfolders; an empty
 * listing gives false, and an IOException is logged and also gives false.
 */
package com.ixvevo.android.discover.utils;

import android.content.Context;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import java.io.IOException;
import java.util.Arrays;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AssetUtils
{
	private Context _context;


	@Inject
	public AssetUtils(Context context) {
		_context = context;
	}

	public boolean evaluateBannerAvailability() {
		boolean exists = false;
		try {
			// Only the exact name index.html matches, and the loop stops at the first hit.
			String[] bannerList = _context.getAssets().list("banner");
			for (String file : bannerList) {
				if ("index.html".equals(file)) {
					exists = true;
					break;
				}
			}
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
		}
		return exists;
	}

	public boolean isHtmlLibraryAvailable() {
		boolean exists = false;
		try {
			String[] libraries = _context.getAssets().list("library");
			exists = Arrays.asList(libraries).contains("index.html");
		} catch (IOException e) {
			DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
		}
		return exists;
	}
}
