/*
 * Finds one object by id; readers treat a null result as missing.
 */
package com.ixvevo.android.discover.library.operation;

import java.sql.SQLException;

public interface Queryable<T> {

    public T queryForId(String objId) throws SQLException;

}
