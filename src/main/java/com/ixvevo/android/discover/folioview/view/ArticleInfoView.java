/*
 * A LinearLayout that shows an article's kicker, title, author and description, plus a status line
 * and progress bar for the article's part download. The constructors fill AlertUtils and the
 * executor from the application's object graph. setArticle binds the text and follows any part
 * download already running. setDistanceFromFocusArticle(0) schedules a 300 ms dwell that either
 * follows the current part download or waits for one through the article's change signal, and also
 * prioritizes the article in the folio download; any other distance detaches everything through
 * removeContent. The dwell runs on the executor's thread, so it and the handlers it registers
 * route text and visibility changes through post.
 */
package com.ixvevo.android.discover.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.BaseFolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownloadProgress;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.operation.PartDownload;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import dagger.ObjectGraph;

public class ArticleInfoView extends LinearLayout
{
    @Inject AlertUtils _alertUtils;
    @Inject ScheduledExecutorService _executor;
    /**
     * Field initializers run after the superclass constructor, so getResources is already usable;
     * each instance looks the strings up again.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.viewer_articledl_waitingToDownload);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.viewer_articledl_initializingDownload);
    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
    private TextView _downloadState;
    private ProgressBar _progressBar;
    private Article _article;
    /**
     * Handle to the pending dwell, replaced on each focus; removeContent cancels it without
     * interrupting a dwell already running.
     */
    ScheduledFuture<?> _future;
    /**
     * Last percent shown. Because it starts at 0, the first nonzero progress reveals the bar.
     */
    private int _downloadPercent = 0;

    public ArticleInfoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        bootstrapInjection(context);
    }

    private void bootstrapInjection(Context context) {
        MainApplication application = (MainApplication) context.getApplicationContext();
        ObjectGraph objectGraph = application.getApplicationGraph();
        objectGraph.inject(this);
    }
    /**
     * The child views must already be inflated, since initContentView finds them by id and
     * dereferences them.
     */
    public void setArticle(Article article)
    {
        _article = article;
        initContentView();
    }

    private void initContentView()
    {
        _downloadState = (TextView)findViewById(R.id.article_download_status);
        _progressBar = (ProgressBar)findViewById(R.id.article_download_progress);

        TextView kicker = (TextView)findViewById(R.id.articleInfo_kicker);
        kicker.setText(_article.getKicker());

        TextView title = (TextView)findViewById(R.id.articleInfo_title);
        title.setText(_article.getTitle());

        TextView author = (TextView)findViewById(R.id.articleInfo_author);
        author.setText(_article.getAuthor());

        TextView description = (TextView)findViewById(R.id.articleInfo_description);
        description.setText(_article.getDescription());

        // With a download already under way, both handlers are invoked once by hand so the view
        // shows the current state and percent without waiting for the next signal.
        Operation<?> op = _article.getCurrentStateChangingOperation();
        if (op instanceof PartDownload) {
            addSignalHandlers((PartDownload) op);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload) op);
            _articleDownloadProgressHandler.onDispatch((PartDownload) op);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    /**
     * Needs setArticle first, because _article is dereferenced. Handlers are removed only from the
     * article's and folio's current operations, and a null folio skips the folio step.
     */
    public void removeContent()
    {
        if (_future != null) {
            _future.cancel(false);
        }
        Operation<?> op = _article.getCurrentStateChangingOperation();
        if (op instanceof PartDownload) {
            removeSignalHandlers((PartDownload) op);
        }
        _article.getChangedSignal().remove(_articleChangeHandler);
        Folio folio = _article.getFolio();
        Operation<?> folioOp = folio != null ? folio.getCurrentStateChangingOperation() : null;
        if (folioOp instanceof BaseFolioDownload) {
            ((BaseFolioDownload) folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
        }
    }

    /**
     * Distance 0 means this is the focused article. The 300 ms delay lets a later non-zero
     * distance cancel the dwell before it prioritizes anything, so quickly swiping past an article
     * does not reorder the folio download.
     */
    public void setDistanceFromFocusArticle(int distance) {
        if (distance == 0) {
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
            Operation<?> op = _article.getCurrentStateChangingOperation();
            if (op instanceof PartDownload) {
                addSignalHandlers((PartDownload) op);
            }
        } else {
            removeContent();
        }
    }

    /*package*/ Runnable _dwellingRunnable = new Runnable() {
        @Override
        public void run()  {
            // The change handler is registered before the operation is read, so a download that
            // starts between the check and the registration is still caught.
            _article.getChangedSignal().add(_articleChangeHandler);
            Operation<?> op = _article.getCurrentStateChangingOperation();
            // A suspended or cancelled download counts as not running, so the view waits for a new
            // one and shows the waiting text.
            if (op instanceof PartDownload && !op.isSuspended() && !op.isCancelled()) {
                _article.getChangedSignal().remove(_articleChangeHandler);
                PartDownload partDownload = (PartDownload) op;
                addSignalHandlers(partDownload);
                _articleDownloadStateChangeHandler.onDispatch(partDownload);

            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }
            final Operation<?> folioOp = _article.getFolio().getCurrentStateChangingOperation();
            if (folioOp instanceof FolioDownload) {
                ((FolioDownload)folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                ((FolioDownload) folioOp).prioritizeArticle(_article);

                // For a paused or failed folio download, AlertUtils gets two runnables: the first
                // resumes the folio download, the second hides the status line.
                if (folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                        @Override
                        public void run() {
                            folioOp.resume();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else {
                DpsLog.e(LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp);
            }
        }
    };

    /**
     * Acts only on FAILED with a ViewerException carrying a non-null user-facing message, which
     * then replaces the status text; any other outcome leaves the view unchanged.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
    {
        @Override
        public void onDispatch(Operation<FolioDownloadProgress> operation) {
            if (operation.getState() == OperationState.FAILED) {
                Throwable throwable = operation.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String userFacingErrorMessage = ((ViewerException)throwable).getUserFacingErrorMessage();
                    if (userFacingErrorMessage != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(userFacingErrorMessage);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };

    /**
     * Adding and removing use the same handler instances, which is why the handlers are fields;
     * removeSignalHandlers mirrors this set exactly.
     */
    private void addSignalHandlers(PartDownload download) {
        download.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        download.getProgressSignal().add(_articleDownloadProgressHandler);
        download.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    private void removeSignalHandlers(PartDownload download) {
        download.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        download.getProgressSignal().remove(_articleDownloadProgressHandler);
        download.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            PartDownload.Progress progress =  operation.getProgress();
            // 100L makes the multiplication run in long arithmetic. Example: 1500 of 6000 bytes
            // gives 1500*100/6000 = 25. A zero total gives 0.
            int percent = progress.getTotalBytes() > 0 ? (int)(progress.getBytesDownloaded()*100L/progress.getTotalBytes()) : 0;
            // Nothing is redrawn unless the rounded percent changed, so repeated progress events
            // at the same percent cost nothing.
            if (percent != _downloadPercent) {
                // Leaving 0, or replacing a visible waiting or error text, swaps the status line
                // for the bar. Example: a jump from 0 to 3 hides the text and shows the bar.
                if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setVisibility(View.INVISIBLE);
                            _progressBar.setVisibility(View.VISIBLE);
                        }
                    });
                }
                _downloadPercent = percent;
                // At 100 the bar turns indeterminate instead of showing a full determinate value.
                if (percent < 100) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgress(percent);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };

    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op)
        {
            DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, op.getState().toString());
            // Only a FAILED state changes the view; other states are just logged.
            if (op.getState() == OperationState.FAILED) {
                final Throwable throwable = op.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String errorMsg = ((ViewerException)throwable).getUserFacingErrorMessage();
                    post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setText(errorMsg);
                            _downloadState.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> op) {
            // Casting back to PartDownload relies on the removed signal dispatching the download
            // itself. The handler detaches all three article handlers and the folio done handler.
            removeSignalHandlers((PartDownload) op);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            Folio folio = _article.getFolio();
            if (folio != null) {
                // Stop listening for the folio download's completion.
                Operation<?> operation = folio.getCurrentStateChangingOperation();
                if (operation instanceof BaseFolioDownload) {
                    ((BaseFolioDownload) operation).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
                }
            }
        }
    };

    // Waits for a part download to start on the article, then shows the
    // initializing state and follows that download.
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {
                // The property is matched by its name string, so only changes of the current
                // state-changing operation are examined.
                if (change.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation<PartDownload.Progress> op = (Operation<PartDownload.Progress>) change.getNewValue();
                    if (op instanceof PartDownload) {
                        addSignalHandlers((PartDownload) op);

                        post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                        // After the first part download is found the handler removes itself, so
                        // later changes do not add the handlers again.
                        _article.getChangedSignal().remove(_articleChangeHandler);
                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };
}
