/*
 * Migrates stored app state when the viewer or its SQLite schema moves to a newer version.
 * upgradeViewer compares the viewer version saved in the "UpgradePrefs" preferences with the
 * running one, queues entitlement work for older installs, records the new version and schedules
 * one-off file clean-ups on the injected background executor, each guarded by a done flag in the
 * same preferences. upgradeDatabase applies schema steps cumulatively by old database version, and
 * each step is guarded by tableExists so absent tables are skipped. Both methods check for an
 * asset marker that decides whether stored content is wiped. The injected fields must be set
 * before any method runs, since every method reads them.
 */
package com.ixvevo.android.discover.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.SharedPreferencesFactory;
import com.ixvevo.android.discover.utils.Version;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Marked singleton so the injector hands out one shared instance.
 */
@Singleton
public class UpgradeHelper
{
    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;
    
    @Inject
    EntitlementService _entitlementService;
    
    @Inject
    FileUtils _fileUtils;
    
    @Inject
    BackgroundExecutor _backgroundExecutor;
    
    /**
     * Deletes three hidden folders under the app's external files directory, then sets the done
     * flag so cleanUpLegacyViewerFoliosIfNeeded stops scheduling it.
     */
    protected Runnable _cleanUpLegacyFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File baseDir = MainApplication.getAppContext().getExternalFilesDir(null);
            
        	String[] folios = new String[] { ".library", ".previews", ".temp" };
        	for (int i = 0; i < folios.length; i++)
        	{
        		String dirStr = folios[i];
        		File dir = _fileUtils.createFile(baseDir, dirStr);
        		// A missing folder, or a plain file with one of these names, is left untouched.
        		if (dir.exists() && dir.isDirectory())
        		{
        			_fileUtils.recursiveDelete(dir, null);
        		}
        	}
            
            // The flag is written only after deletion, so a run cut short is retried on a later
            // call; apply writes to disk asynchronously.
            Editor editor = prefs.edit();
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };
    
    /**
     * Wipes everything under the external files directory and the cache directory, not just named
     * folders, then sets its own done flag.
     */
    protected Runnable _cleanUpAbrilFolios = new Runnable()
    {
        @Override
        public void run()
        {
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);

            File externalStorage = MainApplication.getAppContext().getExternalFilesDir(null);
            File internalStorage = MainApplication.getAppContext().getCacheDir();
            
            _fileUtils.recursiveDelete(externalStorage, null);
            _fileUtils.recursiveDelete(internalStorage, null);
            
            Editor editor = prefs.edit();
            editor.putBoolean("cleanUpAbrilFoliosDone", true);
            editor.apply();
        }
    };

    public UpgradeHelper()
    {
        
    }
    
    /**
     * An old version below 31.3 triggers both queue calls; one at or above 31.3 but below 31.4
     * triggers only authenticate; a matching stored version does nothing beyond the clean-up
     * checks.
     */
    public void upgradeViewer()
    {
        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        // Checked on every call regardless of version; the runnable's own flag makes it one-off.
        cleanUpLegacyViewerFoliosIfNeeded();
        
        boolean cleanDataOnFirstUpgrade = false;
        try
        {
        	Context ctx = MainApplication.getAppContext();
        	// AssetManager.list returns file names in the assets "library" folder, so the marker
        	// is just the presence of that name.
        	List<String> config = Arrays.asList(ctx.getAssets().list("library"));
        	cleanDataOnFirstUpgrade = config.contains("cleanDataOnFirstUpgrade");
        }
        catch (IOException e1)
        {
        	// Leave cleanDataOnFirstUpgrade == false
        }
        if (cleanDataOnFirstUpgrade)
        	cleanUpAbrilFoliosIfNeeded();

        if (!oldVersion.equals(currentVersion))
        {
        	// "0.0.0" is getOldVersion's default when nothing is stored; with no stored
        	// entitlement string as well, this is treated as a fresh install and only the version
        	// is recorded.
        	if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound())
        	{
        		setCurrentVersion();
        	}
        	else
        	{
        	    // An install with no stored version but an entitlement string reaches here as
        	    // 0.0.0, so both thresholds apply and both calls are queued.
        	    if (oldVersion.compareTo(new Version(31, 3)) < 0)
        	    {
        	    	_entitlementService.queueReregisterDevice();
        	    }
        		if (oldVersion.compareTo(new Version(31, 4)) < 0)
        		{
        			_entitlementService.queueAuthenticate();
        		}
        		
        		// Recording the version after queueing means the next call sees equal versions and
        		// skips this block.
        		setCurrentVersion();
        	}
        }
    }
    
    /**
     * The blocks are independent ifs, not else-ifs, so each "oldVersion < n" step runs for every
     * smaller old version; upgrading from 1 runs steps 2 through 7 in order.
     */
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if (oldVersion < 2)
        {
            // Rebuild the article table by copying its rows into a table with the new schema
        	if (tableExists(db, "article"))
        	{
	            // SQLite cannot change a table's primary key in place, so the table is rebuilt:
	            // create a temp table, copy, drop the old one, rename. The SELECT * copy depends
	            // on the old table having the same column count and order as this list.
	            String sql = "CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );";
	            db.execSQL(sql);
	            sql = "INSERT INTO `article_temp` SELECT * FROM `article`;";
	            db.execSQL(sql);
	            sql = "DROP TABLE `article`;";
	            db.execSQL(sql);
	            sql = "ALTER TABLE `article_temp` RENAME TO `article`;";
	            db.execSQL(sql);
        	}
            
        	if (tableExists(db, "otherfoliopart"))
        	{
	            String sql = "CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );";
	            db.execSQL(sql);
	            sql = "INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;";
	            db.execSQL(sql);
	            sql = "DROP TABLE `otherfoliopart`;";
	            db.execSQL(sql);
	            sql = "ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;";
	            db.execSQL(sql);
        	}
            
            // Runs whenever the old version is below 2; IF EXISTS makes it a no-op when the table
            // is absent.
            String sql = "DROP TABLE IF EXISTS `partdownload`;";
            db.execSQL(sql);
        }

        if (oldVersion < 3)
        {
        	if (tableExists(db, "folio"))
        	{
	            // ADD COLUMN leaves existing rows with NULL in the new column.
	            String sql = "ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;";
	            db.execSQL(sql);
	            
	            sql = "ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;";
	            db.execSQL(sql);
        	}
        }

        if (oldVersion < 4)
        {
        	if (tableExists(db, "article"))
        	{
	            String sql = "ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;";
	            db.execSQL(sql);
        	}
            
            if (tableExists(db, "folio"))
        	{
            	String sql = "ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;";
            	db.execSQL(sql);
            	
            	// Only installed rows (installedVersion above -1) are filled: isFree 1 gives
            	// 'free', 0 copies entitlementType, and any other value, such as NULL, yields NULL
            	// because the CASE has no ELSE.
            	sql = "UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;";
            	db.execSQL(sql);
        	}
        }
        
        if (oldVersion < 5)
        {
        	if (tableExists(db, "folio"))
        	{
	            String sql = "ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;";
	            db.execSQL(sql);
	            
	            sql = "ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;";
	            db.execSQL(sql);
        	}
        }
        
        if (oldVersion < 6)
        {
        	if (tableExists(db, "folio"))
        	{
	            String sql = "ALTER TABLE `folio` ADD `shouldPersist` SMALLINT;";
	            db.execSQL(sql);
	            // Every existing row is marked to persist, so content present before the upgrade
	            // is kept.
	            sql = "UPDATE `folio` SET `shouldPersist` = 1;";
	            db.execSQL(sql);
	            
	            sql = "ALTER TABLE `folio` ADD `volumeId` VARCHAR;";
	            db.execSQL(sql);
	            // Uninstalled rows lose their localRoot and installed rows get volumeId
	            // 'internal'; the article, section and otherfoliopart blocks below add the same
	            // columns but assign no volumeId.
	            sql = "UPDATE `folio` SET `localRoot` = NULL WHERE `installedVersion` == -1;";
	            db.execSQL(sql);
	            sql = "UPDATE `folio` SET `volumeId` = 'internal' WHERE `installedVersion` > -1;";
	            db.execSQL(sql);
        	}
        	
        	if (tableExists(db, "article"))
        	{
        		String sql = "ALTER TABLE `article` ADD `shouldPersist` SMALLINT;";
        		db.execSQL(sql);
        		sql = "UPDATE `article` SET `shouldPersist` = 1;";
        		db.execSQL(sql);
        		
        	    sql = "ALTER TABLE `article` ADD `volumeId` VARCHAR;";
        	    db.execSQL(sql);
        	}
        	
        	if (tableExists(db, "section"))
        	{
        		String sql = "ALTER TABLE `section` ADD `shouldPersist` SMALLINT;";
        		db.execSQL(sql);
        		sql = "UPDATE `section` SET `shouldPersist` = 1;";
        		db.execSQL(sql);
        		
        		sql = "ALTER TABLE `section` ADD `volumeId` VARCHAR;";
        		db.execSQL(sql);
        	}
        	
        	if (tableExists(db, "otherfoliopart"))
        	{
        		String sql = "ALTER TABLE `otherfoliopart` ADD `shouldPersist` SMALLINT;";
        		db.execSQL(sql);
        		sql = "UPDATE `otherfoliopart` SET `shouldPersist` = 1;";
        		db.execSQL(sql);
        		
        		sql = "ALTER TABLE `otherfoliopart` ADD `volumeId` VARCHAR;";
        		db.execSQL(sql);
        	}
        }
        
        // Same asset marker check as upgradeViewer; an IOException leaves the flag false so no
        // data is dropped.
        boolean cleanDataOnFirstUpgrade = false;
        try
        {
        	Context ctx = MainApplication.getAppContext();
        	List<String> config = Arrays.asList(ctx.getAssets().list("library"));
        	cleanDataOnFirstUpgrade = config.contains("cleanDataOnFirstUpgrade");
        }
        catch (IOException e1)
        {
        	// Leave cleanDataOnFirstUpgrade == false
        }
        
        if (oldVersion < 7)
        {
        	// Drops every listed content and bookkeeping table; IF EXISTS keeps this from failing
        	// on tables that were never created, and this method does not recreate them.
        	if (cleanDataOnFirstUpgrade) 
        	{
	            db.execSQL("DROP TABLE IF EXISTS `folio`;");
	            db.execSQL("DROP TABLE IF EXISTS `article`;");
	            db.execSQL("DROP TABLE IF EXISTS `otherfoliopart`;");
	            db.execSQL("DROP TABLE IF EXISTS `section`;");
	            
	            db.execSQL("DROP TABLE IF EXISTS `foliodownload`;");
	            db.execSQL("DROP TABLE IF EXISTS `sectiondownload`;");
	            
	            db.execSQL("DROP TABLE IF EXISTS `folioupdate`;");
	            db.execSQL("DROP TABLE IF EXISTS `folioarchive`;");
	            db.execSQL("DROP TABLE IF EXISTS `sectionupdate`;");
	            
	            db.execSQL("DROP TABLE IF EXISTS `subscription`;");
	            db.execSQL("DROP TABLE IF EXISTS `foliopreviewrecord`;");
        	}
        }
        
    }
    
    /**
     * Lets upgradeViewer tell an install that predates version tracking, which has this
     * entitlement string stored, from a fresh install.
     */
    private boolean oldPreferencesFound()
    {
    	SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", Context.MODE_PRIVATE);
    	String ticket = prefs.getString("entitlementTicket", null);
    	return ticket != null;
    }

    /**
     * A missing key yields "0.0.0", which upgradeViewer reads as no recorded version.
     */
    private Version getOldVersion()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        String oldVerStr = prefs.getString("oldViewerVersion", "0.0.0");
        return Version.fromString(oldVerStr);
    }
    
    /**
     * Stores the running version's string form, later parsed back by getOldVersion via
     * Version.fromString.
     */
    private void setCurrentVersion()
    {
    	SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	Editor editor = prefs.edit();
    	editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
    	editor.apply();
    }
    
    /**
     * The name is passed as a bound parameter; any matching row counts as existing, the cursor is
     * closed before returning, and a null cursor is treated as absent.
     */
    private boolean tableExists(SQLiteDatabase db, String table)
    {
    	String query = "SELECT `name` FROM `sqlite_master` WHERE `name` = ?;";
    	Cursor results = db.rawQuery(query, new String[] { table });
    	
    	if (results != null)
    	{
    		boolean exists = results.getCount() > 0;
    		results.close();
    		return exists;
    	}
    	else
    	{
    		return false;
    	}
    }
    
    /**
     * Returns at once; the work runs on the background executor and the done flag is set only by
     * the runnable itself.
     */
    protected void cleanUpLegacyViewerFoliosIfNeeded()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	boolean alreadyDone = prefs.getBoolean("cleanUpLegacyFoliosDone", false);
    	
    	if (!alreadyDone)
    		_backgroundExecutor.execute(_cleanUpLegacyFolios);
    }
    
    /**
     * Same pattern as the legacy clean-up, but upgradeViewer calls it only when the asset marker
     * is present.
     */
    protected void cleanUpAbrilFoliosIfNeeded()
    {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
    	boolean alreadyDone = prefs.getBoolean("cleanUpAbrilFoliosDone", false);
    	
    	if (!alreadyDone)
    		_backgroundExecutor.execute(_cleanUpAbrilFolios);
    }
}
