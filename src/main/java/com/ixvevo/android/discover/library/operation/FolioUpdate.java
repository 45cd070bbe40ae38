/*
 * Picks which sections to refresh, sends each through a section update, and afterwards deletes the
 * parts that update left orphaned, both their files and their rows. Its steps here are overrides
 * of the base class hooks. Download tracking calls are all left empty. Its own table row is
 * reached through one DAO held in a static field.
 */
package com.ixvevo.android.discover.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.persistence.ModelObjectCache;

import java.io.File;
import java.sql.SQLException;

/**
 * Brings an installed folio up to the server's version: each section that can update, or that was
 * never installed, is run through a SectionUpdate. The parts a successful SectionUpdate replaced
 * are then deleted with their content.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {

    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        // Created on first use and then reused by every later call, including getInternalDao.
        if (null == _dao) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }

        return _dao;
    }

    FolioUpdate() {
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    public void postConstruct() {
        // A row with no id yet is not cached. One with an id is registered in the DAO's object
        // cache under that id before the base setup runs.
        if (this.getId() != null) {
            try {
                ModelObjectCache cache = (ModelObjectCache) getDao().getObjectCache();
                cache.silentPut(FolioUpdate.class, this.getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // For example, an installed section with no update is skipped, while a section that was
        // never installed is fetched even if it cannot update.
        return section.canUpdate() || !section.isInstalled();
    }

    /**
     * Only the manifest tells which installed sections update, so the progress is built again
     * now: those sections count through their updates alone.
     */
    @Override
    protected void preDownloadExtra() {
        setProgress(null);
        super.preDownloadExtra();
    }

    @Override
    protected void downloadSection(Section section) {
        // Each section goes through a SectionUpdate rather than a plain section download. A double
        // start is only logged, and the section stays watched.
        Operation<?> operation = _operationFactory.createSectionUpdate(section);
        watchOperation(section);

        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation) {
        // Only a SectionUpdate that completed frees its orphaned parts. After a failure or a
        // cancel they are left in place.
        if (operation instanceof SectionUpdate && operation.getState() == OperationState.COMPLETED) {
            for (FolioPart<?> part : ((SectionUpdate) operation).getSectionBackupInfo().getOrphanedParts()) {
                // Files are removed before the row. A missing root is skipped, and a part whose
                // row fails to unpersist is logged while the loop goes on with the next part.
                File root = part.getRoot();
                if (root != null && root.exists()) {
                    _fileUtils.recursiveDelete(root, null);
                }
                try {
                    part.unpersist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove the replaced part [%s]", part);
                }
            }
        }
    }

    // Updates are not reported as downloads.

    @Override
    protected void trackCancel() {
    }

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackFailure(Throwable throwable) {
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
    }

    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }
}
