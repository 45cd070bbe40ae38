/*
 * Decides whether a downloaded folio may open automatically and starts the folio viewer activity
 * from whichever activity is current. The auto-open setting is read from SettingsService on first
 * use and cached for the life of this singleton. Both openFolio overloads build the same intent
 * and differ only in the extra, either the folio id or the folio directory as a file Uri. With no
 * current activity they log an error and do nothing.
 */
package com.ixvevo.android.discover.library;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.model.Folio;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service class that can open a folio.
 */
@Singleton
public class FolioOpenController {

	@Inject SettingsService _settingsService;
	
	/**
	 * Null means the setting has not been read yet; a missing setting is stored as false so it is
	 * not looked up again.
	 */
	private Boolean _autoOpenConfig = null;

	@Inject
	public FolioOpenController() { }
	
	public boolean canAutoOpenFolio(Folio folio) {
		if (_autoOpenConfig == null) {
			_autoOpenConfig = _settingsService.getBoolean("AutoOpenFolioAfterDownload");
			if (_autoOpenConfig == null) {
				_autoOpenConfig = false;
			}
		}
		
		return (_autoOpenConfig) && folio.isViewable();
	}
	
    public void openFolio(Folio folio) {

        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent folioIntent = new Intent(currentActivity, FolioActivity.class);
            folioIntent.putExtra("folioId", folio.getId());
            // REORDER_TO_FRONT brings an existing viewer activity forward instead of stacking a
            // new one.
            folioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(folioIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }

    public void openFolio(File dir) {

        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent folioIntent = new Intent(currentActivity, FolioActivity.class);
            folioIntent.putExtra("folio_dir", Uri.fromFile(dir));
            folioIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            currentActivity.startActivity(folioIntent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}
