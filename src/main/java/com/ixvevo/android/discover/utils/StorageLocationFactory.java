/*
 * Builds StorageLocation objects for callers in this package and turns a construction failure into
 * a null result.
 */
package com.ixvevo.android.discover.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class StorageLocationFactory {

    @Inject
    public StorageLocationFactory() {}

    StorageLocation createStorageLocation(final File file) {
        StorageLocation storageLocation = null;
        // An IOException while setting up the directory yields null, so callers must check for it;
        // a null file still throws NullPointerException.
        try {
            storageLocation = new StorageLocation(file);
        } catch (IOException e) {}

        return storageLocation;
    }

    StorageLocation createStorageLocation(final String volumeId, final long totalBytes) {
        return new StorageLocation(volumeId, totalBytes);
    }
}
