/*
 * Builds OrmLite DAOs on the single helper's connection, creating each entity's table on first use
 * and attaching the shared ModelObjectCache.
 */
package com.ixvevo.android.discover.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Entry point for getting Dao's set up properly with any custom dependencies
 */
@Singleton
public class PersistenceManager
{
    @Inject
    ApplicationOpenHelper _helper;
    
    @Inject
    ModelObjectCache _modelObjectCache;
    
    @Inject
    public PersistenceManager()
    {
    }
    
    public <T, ID> Dao<T, ID> createDao( Class<T> clazz, Class<ID> id ) throws SQLException
    {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        // Runs before DAO creation and leaves an existing table alone.
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        Dao<T, ID> daoResult = DaoManager.createDao(connectionSource, clazz);
        daoResult.setObjectCache(_modelObjectCache);
        return daoResult;
    }


    /**
     * Uses String as the id type.
     */
    public <T> Dao<T, String> createDao( Class<T> clazz ) throws SQLException
    {
        return createDao(clazz, String.class);
    }
}
