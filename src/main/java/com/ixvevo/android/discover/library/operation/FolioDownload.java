/*
 * A folio download that starts a SectionDownload on the executor for each section that is not yet
 * installed. It lets callers move given articles to the front of those downloads, marks the folio
 * viewable the first time a watched section reports that its priority download is done, and sends
 * start, resume, completion, failure, cancel, pause and recoverable-error events to the tracker
 * service. Priority requests that cannot go to an active section download are queued in
 * _pendingPrioritizedArticleQueue. preDownloadExtra replays that queue into the first active
 * section download once the pre-download step has finished. Rows are stored through a lazily
 * created DAO of this class.
 */
package com.ixvevo.android.discover.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.analytics.AnalyticsFolioDownloadErrorType;
import com.ixvevo.android.discover.analytics.AnalyticsFolioDownloadPathingState;
import com.ixvevo.android.discover.analytics.PurchaseType;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.exceptions.FolioDownloadException;
import com.ixvevo.android.discover.library.operation.exceptions.ManifestRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.MetadataRetrievalFailedException;
import com.ixvevo.android.discover.library.operation.exceptions.SectionDownloadException;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.persistence.ModelObjectCache;
import com.ixvevo.android.discover.signal.Signal;

import java.sql.SQLException;
import java.util.ArrayDeque;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {

    private static Dao<FolioDownload, String> _dao = null;

    /**
     * Built the same way as FolioArchive's DAO: it is created on first use from the injected
     * persistence manager and then reused.
     */
    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if(null == _dao) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }

        return _dao;
    }

    // The last article reprioritized in an active SectionDownload, and the articles
    // waiting for a SectionDownload to start before they can be reprioritized.
    private Article _lastPrioratized = null;
    /**
     * Kept in priority order with the oldest request first. It is changed only while it is locked
     * on itself.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    /**
     * Returns false only when the request is not a repeat and the folio is not yet viewable.
     * Otherwise the article is applied to its active section download, queued, or recognised as a
     * repeat, and true is returned.
     */
    public boolean prioritizeArticle(Article article) {

        boolean handled = false;

        // This is an identity check: asking again for the article just applied returns true and
        // changes nothing.
        if(article == _lastPrioratized) {
            handled =  true;
        }

        else if (_getFolio().isViewable()) {

            // _lastPrioritized means SectionDownload has been started and has been reprioritized.
            // else will populate pendingPrioritizedArticleQueue for later use.

            // If the article's SectionDownload is already active, reprioritize it there directly;
            // otherwise the article is queued and processed when a SectionDownload starts.
            if(_preDownloadComplete) {
                Section articleSection = article.getSection();
                // The request goes straight to the section download only when the article's
                // section is active and that section's current operation is a running
                // SectionDownload.
                if(_getActiveSections().contains(articleSection)) {
                    Operation articleSectionOperation = articleSection.getCurrentStateChangingOperation();
                    if(articleSectionOperation instanceof  SectionDownload && articleSectionOperation.isActive()) {
                        _lastPrioratized = article;
                        ((SectionDownload)articleSectionOperation).reprioritizeArticle(article);
                        handled =  true;
                    }
                }
            }

            if (!handled) {
                synchronized (_pendingPrioritizedArticleQueue) {
                    // Removing before adding moves an existing entry to the tail, so the queue
                    // holds no duplicates. For example, [A, B] becomes [B, A] when A is asked for
                    // again.
                    _pendingPrioritizedArticleQueue.remove(article);
                    _pendingPrioritizedArticleQueue.add(article);
                }
                handled = true;
            }
        }

        return handled;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        // Lets the base class store rows through this class's DAO.
        return getDao();
    }

    @Override
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        // The flag is set before the replay, so later prioritizeArticle calls can go straight to
        // the active section downloads.
        _preDownloadComplete = true;
        // Only the first element of the active sections receives the queued articles.
        // prioritizePendingArticles ignores a null operation but still clears the queue.
        if(_getActiveSections().size() > 0)
            prioritizePendingArticles((SectionDownload) ((Section)_getActiveSections().toArray()[0]).getCurrentStateChangingOperation());
    }

    @Override
    protected boolean shouldDownloadSection(Section section) {
        // Installed sections are skipped, so a resumed download fetches only the sections that are
        // still missing.
        return !section.isInstalled();
    }

    @Override
    public void postConstruct() {
        if (this.getId()!=null) {
            try {
                // A row that already has an id is put into the DAO's object cache under that id
                // before the base setup runs. This assumes the DAO's cache is a ModelObjectCache.
                ModelObjectCache cache = (ModelObjectCache)this.getDao().getObjectCache();
                cache.silentPut(FolioDownload.class, this.getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    protected void downloadSection(Section section) {
        Operation operation = _operationFactory.createSectionDownload(section);
        // The section is watched before its operation starts on the executor.
        watchOperation(section);

        try {
            operation.start(_executor);
        } catch (Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {

        @Override
        public void onDispatch(Void object) {
            // Only the first dispatch changes anything, because after it the folio is already
            // viewable.
            if(!_getFolio().isViewable()) {
                _getFolio().setViewable(_key, true);

                final Folio folioToPersist = _getFolio();
                Runnable persistTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        } catch(SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };

                // The folio is saved on the executor rather than on the thread that dispatches the
                // signal, and a failed save is only logged.
                _executor.execute(persistTask);
            }
        }
    };

    @Override
    protected void watchOperation(Section section) {
        super.watchOperation(section);

        Operation sectionOperation = section.getCurrentStateChangingOperation();
        if (sectionOperation instanceof SectionDownload) {
            SectionDownload sectionDownload = (SectionDownload) sectionOperation;
            // addOnce removes the handler after it first runs, so each watched SectionDownload
            // triggers it at most once.
            sectionDownload.getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    @Override
    protected void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> progress) {

    }

    private void prioritizePendingArticles(SectionDownload sectionDownload) {
        synchronized (_pendingPrioritizedArticleQueue) {
            // only need to do something if something has been prioritized.
            if (!_pendingPrioritizedArticleQueue.isEmpty() && sectionDownload != null) {
                // Articles are applied in the order they were queued.
                for (Article pendingArticle : _pendingPrioritizedArticleQueue) {
                    sectionDownload.reprioritizeArticle(pendingArticle);
                }
                // Recording the last queued article makes a repeat request for it return at once.
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            // The queue is cleared in every case, including when sectionDownload is null.
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume() {

        Folio folio = _getFolio();

        // No active sections and no bytes downloaded are read as a first start; anything else is
        // reported as a resume.
        if (_getActiveSections().isEmpty() && 0 == _progress.getBytesDownloaded()) {
            // Indicates that this is our first time downloading.

            PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);

            // The entitlement type is stored on the folio so that trackComplete can read it back
            // with getDownloadEntitlementType.
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(
                    folio.getId(),
                    folio.getIssueId(),
                    purchaseType,
                    folio.getSubscriberId(),
                    folio.getSubscriberType()
            );
        } else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio f = _getFolio();
        // Reports completion with the entitlement type that trackStartResume stored on the folio.
        _trackerService.trackFolioDownloadCompleted(f.getId(), f.getIssueId(), PurchaseType.getPurchaseType(f.getDownloadEntitlementType()), f.getSubscriberId(), f.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable e) {
        // For metadata or manifest failures, NETWORK_UNAVAILABLE maps to NETWORK_ERROR,
        // INTERNAL_SERVER_ERROR or PARSE_ERROR maps to FULFILLMENT_ERROR, and any other code maps
        // to VIEWER_ERROR. Every other throwable maps to VIEWER_ERROR. The cast assumes both
        // exception types are ViewerExceptions.
        if(e instanceof MetadataRetrievalFailedException || e instanceof ManifestRetrievalFailedException){
            ViewerExceptionCode exceptionCode = ((ViewerException)e).getErrorCode();
            if(exceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE){
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if(exceptionCode == ViewerExceptionCode.INTERNAL_SERVER_ERROR || exceptionCode == ViewerExceptionCode.PARSE_ERROR){
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else{
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        }
        else{
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // Only track if there is an active section operation or some progress has been made
        if(!_getActiveSections().isEmpty() || _progress.getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable e) {
        // Map the delegated FolioDownload ErrorCodes to AnalyticsFolioDownloadErrorCodes
        AnalyticsFolioDownloadErrorType errorCode = null;
        if (e instanceof SectionDownloadException) {
            SectionDownloadException c = (SectionDownloadException) e;

            // Section errors are mapped one to one, and any code not listed becomes VIEWER_ERROR.
            switch (c.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorCode = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorCode = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorCode = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                // Both storage failures fall through to DISK_ERROR.
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorCode = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorCode = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
            }
        } else if (e instanceof FolioDownloadException) {
            FolioDownloadException c = (FolioDownloadException) e;

            // Only a rejected download completion is tracked as recoverable here
            if (c.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                return;
            }
            errorCode = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        // errorCode is still null only when the throwable is neither exception type, so that case
        // is reported as VIEWER_ERROR.
        errorCode = MoreObjects.firstNonNull(errorCode, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);

        // Report the error
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorCode);
    }

    @Override
    protected void trackPaused() {
        // This pause and the one below differ only in the reason reported: a pause by the user
        // versus a pause caused by another download.
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}
