package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.library.operation.OperationOwner;
import com.ixvevo.android.discover.persistence.Persistable;

/***
 * When dealing with multiple library types, we would like to have some
 * method for identifying a given piece of content uniquely across the
 * library, including the file system, cached db objects, and elsewhere.
 *
 * The localStorageId represents that UID.  It is a locally defined value.
 */
public interface Content<T> extends OperationOwner, Persistable {

    /**
     * Unique within the library; ContentImpl gives each new instance a random UUID string, and
     * ORMLite uses it as the row id.
     */
    public String getLocalStorageId();
    public long getDownloadSize();
}
