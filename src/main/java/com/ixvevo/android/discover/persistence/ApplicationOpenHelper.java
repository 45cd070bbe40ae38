/*
 * Opens the app's SQLite database through OrmLite using a prebuilt table config, registers two
 * custom data persisters, and passes schema upgrades to an injected UpgradeHelper. onCreate does
 * nothing because PersistenceManager.createDao creates each table on demand.
 */
package com.ixvevo.android.discover.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.persistence.datatypes.FolioPartType;
import com.ixvevo.android.discover.persistence.datatypes.OperationType;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper
{
  private static final String DATABASE_NAME = "com.ixvevo.android.discover.db";
  /**
   * Raising this number makes onUpgrade run with the stored version as oldVersion.
   */
  private static final int    DATABASE_VERSION = 7;
  private static final AtomicInteger _instanceCount = new AtomicInteger(0);
  
  @Inject
  UpgradeHelper _upgradeHelper;
  
 
  
  @Inject
  public ApplicationOpenHelper( Context context )
  {
    super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
    // A failed construction rolls the counter back. The first instance moves it to 1; a second
    // moves it to 2, drops it back to 1 and throws.
    if ( _instanceCount.incrementAndGet() != 1 )
    {
      _instanceCount.decrementAndGet();

      throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
    }

    // Registration runs only after the single-instance check passes.
    DataPersisterManager.registerDataPersisters( FolioPartType.getSingleton() );
    DataPersisterManager.registerDataPersisters( OperationType.getSingleton() );
  }

  @Override
  public void onCreate( SQLiteDatabase database, ConnectionSource connectionSource )
  {
  }
  
  @Override
  public void onUpgrade( SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion )
  {
    // The upgrade helper is field-injected after construction, so injection must finish before the
    // database is first opened.
    _upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
  }
}
