/*
 * ORMLite-mapped row that records the cached image file for one folio preview at a given size and
 * orientation.
 */
package com.ixvevo.android.discover.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.model.Orientation;

import java.io.File;

@DatabaseTable
public class FolioPreviewRecord {
    @DatabaseField(generatedId = true)
    protected int _id;

    /**
     * uniqueCombo on width, height, folioId and orientation makes their combination unique, so
     * there is one row per size and orientation of a folio. version is not part of that key.
     */
    @DatabaseField(columnName = "width", uniqueCombo = true)
    protected int width = 0;
    @DatabaseField(columnName = "height", uniqueCombo = true)
    protected int height = 0;
    @DatabaseField(columnName = "folioId", uniqueCombo = true)
    protected String folioId = null;
    @DatabaseField(columnName = "orientation", uniqueCombo = true)
    protected Orientation orientation = null;
    @DatabaseField(columnName = "version")
    protected int version = 0;
    /**
     * The File is stored as a serialized blob.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    protected File cachedImageFile = null;

    /**
     * ORMLite needs a no-argument constructor to build records when it reads rows.
     */
    FolioPreviewRecord() {
    }
}
