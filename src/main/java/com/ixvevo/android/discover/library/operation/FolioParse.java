/*
 * Parses a folio's articles one at a time on the operation's thread, starting from the reader's
 * current article and fanning out by reading direction. doWork builds a priority queue of the
 * folio's articles, then polls and parses each article whose manifest is not yet loaded. An
 * article that is not installed, or cannot start a new state-changing operation, goes into a
 * pending set; its change signal puts it back on the queue later. A scroll handler updates the
 * current index and flags the queue for reordering. Queue replacement, that flag and wait/notify
 * all go through _lock, and cancel and suspend notify it so a waiting loop rechecks the operation
 * state.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

public class FolioParse extends Operation<FolioParse.Progress> {

    /**
     * Value passed to updateProgress after each successful article parse, holding the article that
     * was just parsed.
     */
    public static final class Progress
    {
        private Article _article;

        Progress(final Article article)
        {
            _article = article;
        }
    }

    /**
     * A comparator for ordering Articles relative to an initial article index:
     *
     * <ul>
     * <li>the initial article always comes first;</li>
     *
     * <li>if the initial index is greater than 0, articles at most 3 away from it come before
     *    all others. Within that window, articles on the binding's reading side of the initial
     *    article come first (after it for left-to-right, before it for right-to-left), then
     *    nearer articles before farther ones;</li>
     *
     * <li>otherwise, articles after the initial article come before those preceding it; on the
     *    same side, left-to-right issues take nearer articles first and right-to-left issues
     *    take farther articles first.</li>
     * </ul>
     *
     * <p/><b>NB: this Comparator implements an order that is not necessarily self-consistent.
     * Not recommended for, e.g., Arrays.sort().</b>
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        /**
         * Ranks first and is the centre of the distance window; it is compared against
         * Article.getIndex(), not against a position in a list.
         */
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(final int initialArticleIndex, final boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        /**
         * Worked example, initial index 5, left-to-right: 6 against 4 lie on opposite sides inside
         * the window, so 6 (after the seed) returns -1 and wins. 6 against 8 share a side, so
         * distance 1 beats 3. 10 against 1 are both outside the window, so the later article 10
         * wins. Right-to-left with initial index 0: every other article is after the seed and the
         * farther one wins, so the last article follows article 0.
         */
        @Override
        public int compare(final Article leftArticle, final Article rightArticle) {
            int leftIndex = leftArticle.getIndex();
            if (leftIndex == _initialArticleIndex)
            {
                return -1;
            }

            int rightIndex = rightArticle.getIndex();
            if (rightIndex == _initialArticleIndex)
            {
                return 1;
            }

            int leftDistance = Math.abs(leftIndex - _initialArticleIndex);
            int rightDistance = Math.abs(rightIndex - _initialArticleIndex);
            boolean leftIsPostSeed = leftIndex > _initialArticleIndex;
            boolean rightIsPostSeed = rightIndex > _initialArticleIndex;

            // The window is used only when the seed is not article 0; with seed 0 every pair falls
            // to the side-then-distance rules below.
            if (_initialArticleIndex > 0)
            {
                boolean isLeftInWindow = leftDistance <= 3;
                boolean isRightInWindow = rightDistance <= 3;
                if (isLeftInWindow && isRightInWindow)
                {
                    if (leftIsPostSeed != rightIsPostSeed)
                    {
                        if (_isRightToLeft)
                        {
                            return leftIsPostSeed ? 1 : -1;
                        }
                        return leftIsPostSeed ? -1 : 1;
                    }
                    // Same side of the seed: the nearer article wins, whatever the binding
                    // direction.
                    return leftDistance >= rightDistance ? 1 : -1;
                }
                else if (isLeftInWindow)
                {
                    return -1;
                }
                else if (isRightInWindow)
                {
                    return 1;
                }
                // neither is in the window: fall through to the ordinary rules
            }

            int result;
            if (leftIsPostSeed != rightIsPostSeed)
            {
                result = leftIsPostSeed ? -1 : 1;
            }
            else if (_isRightToLeft)
            {
                result = leftDistance >= rightDistance ? -1 : 1;
            }
            else
            {
                result = leftDistance >= rightDistance ? 1 : -1;
            }

            return result;
        }
    }

    /**
     * Guards the replacement of _articleQueue, the reorder flag and the index update. It is also
     * the monitor doWork waits on while the queue is empty; the install handlers, cancel and
     * suspend notify it.
     */
    private final Object _lock = new Object();

    private final Folio _folio;

    @Inject
    OperationFactory _operationFactory;

    /**
     * Written by the scroll handler under _lock and read by doWork when reordering and logging,
     * hence volatile.
     */
    private volatile int _currentArticleIndex;

    // if true, we need to reprioritize the queue
    private boolean _needToReprioritize = false;

    // Tracks the folio's focused article and flags the queue for reprioritization
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
        new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(final ChangeSignalMessage<ScrollPosition> message) {
            int newArticleIndex = message.getNewValue().getFocusIndex();
            synchronized (_lock)
            {
                // Only a change of focused article sets the flag, so scroll events within the same
                // article never cause a reorder.
                if (_currentArticleIndex != newArticleIndex)
                {
                    _currentArticleIndex = newArticleIndex;
                    _needToReprioritize = true;
                }
            }
        }
    };

    /**
     * Null until doWork builds it. The install handlers add to it, and they are registered only
     * during the loop, after the queue exists. Reordering swaps in a new queue object, so the
     * field is read afresh each time.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;

    /**
     * Articles whose change signal carries _changeHandler while they wait to become installed.
     * doWork keeps looping while this set is non-empty, even when the queue is drained.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>() {

        @Override
        public void onDispatch(final List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes)
            {
                // Only a change to isInstalled that leaves the article installed acts; other
                // properties and uninstalls are ignored.
                if (change.getPropertyName().equals("isInstalled"))
                {
                    Article article = change.getChangedObject();
                    if (article.isInstalled())
                    {
                        // While a state-changing operation is still attached, queuing waits until
                        // that operation's removed signal fires; the article stays in
                        // _needToBeInstalled until then.
                        if (article.getCurrentStateChangingOperation() != null)
                        {
                            /* We're going to try to parse this as soon as the running operation is done. */
                            PartDownload downloadOperation =
                                    (PartDownload) article.getCurrentStateChangingOperation();
                            downloadOperation.getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            // Queuing, unregistering and notify share the lock, so a doWork
                            // blocked on an empty queue finds the article as soon as it wakes.
                            synchronized (_lock)
                            {
                                _articleQueue.add(article);
                                removeSignalHandler(article);
                                _lock.notify();
                            }
                        }
                    }
                }
            }
        }
    };

    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>()
            {

                @Override
                public void onDispatch(final Operation<PartDownload.Progress> message)
                {
                    // The owner of the finished operation is taken to be the article that was
                    // waiting on it.
                    Article thisArticle = (Article) message.getOwner();
                    if (thisArticle.isInstalled()) {
                        /* The operation may have been cancelled or something else entirely. Just because
                         * the expected operation is done doesn't necessarily mean we're set to parse. */
                        synchronized (_lock)
                        {
                            _articleQueue.add(thisArticle);
                            removeSignalHandler(thisArticle);
                            _lock.notify();
                        }
                    }
                }
            };

    /**
     * Cancelable and determinate but not pausable. currentArticleIndex seeds the first ordering
     * and may lie outside the article range, because buildPrioritizedArticleList clamps it.
     */
    public FolioParse(final Folio folio, final int currentArticleIndex)
    {
        super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        _folio = folio;
        _currentArticleIndex = currentArticleIndex;
        setOwner(_folio);
    }

    public String getFolioId() {
        return _folio.getId();
    }

    @Override
    public void doWork() throws Throwable {
        // The binding direction is read once; later reorders reuse the same value.
        boolean isRightToLeft = _folio.isRightBinding();
        synchronized (_lock)
        {
            _articleQueue = FolioParse.buildPrioritizedArticleList(_folio.getArticles(),
                _currentArticleIndex, isRightToLeft);
        }

        if (_articleQueue == null) {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try {
            // Subscribed only after the queue exists, and removed in finally whatever the outcome.
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(), _currentArticleIndex);

            boolean waitedForArticle = false;

            // Runs until nothing is queued and no article waits to install; a failed parse or an
            // interruption ends it by exception instead.
            while (!_articleQueue.isEmpty()
                    || !_needToBeInstalled.isEmpty())
            {
                checkForInterruption(true);
                synchronized (_lock) {
                    if (_needToReprioritize) {
                        // The flag is cleared before the checks, so a skipped reorder is dropped,
                        // not retried. continue restarts the loop, which polls on the next pass.
                        _needToReprioritize = false;
                        // Once we have waited for an article, the queue is no longer reprioritized;
                        // there's also not much reason to reprioritize when there's only one item, or none, in the queue.
                        if (waitedForArticle || _articleQueue.size() <= 1) {
                            continue;
                        }
                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                                "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                _articleQueue.size(), _currentArticleIndex);
                        // Reordering drains the old queue into a new one. Handlers that add later,
                        // under the same lock, reach the new queue.
                        _articleQueue = FolioParse.reprioritizeArticleList(_articleQueue,
                                _currentArticleIndex, isRightToLeft);
                    }
                }

                // Polled outside _lock. A null here means the queue is empty while articles still
                // wait to install.
                Article article = _articleQueue.poll();

                if (article == null) {
                    synchronized (_lock) {
                        // Wait until an article that still needed installing is queued, or the operation stops.
                        while (_articleQueue.size() == 0
                                && getState().equals(OperationState.ACTIVE)) {
                            _lock.wait();
                        }
                        // Once set, reordering is skipped for the rest of the run.
                        waitedForArticle = true;
                        continue;
                    }
                }

                // Articles whose manifest is already loaded are dropped without parsing.
                if (!article.isArticleManifestLoaded()) {
                    if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
                        parseArticle(article);
                    } else {
                        // Registering before re-testing means an install that completes between
                        // the first check and the registration is still caught by the re-test.
                        addSignalHandler(article);
                        if (article.isInstalled() && article.isNewStateChangingOperationAllowed()) {
                            /* re-test: if a download just finished, don't unnecessarily
                             * wait for onDispatch. */
                            removeSignalHandler(article);
                            parseArticle(article);
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Cancellation and suspension are only logged here; every throwable is rethrown to the
            // base operation.
            if (e instanceof CancellationException) {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
            } else if (e instanceof SuspensionException) {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            }
            throw e;
        } finally {
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);

            // Pending articles lose _changeHandler and the set is emptied, so those articles stop
            // reaching this run's queue through property changes.
            synchronized (_lock)
            {
                for (Article article : _needToBeInstalled)
                {
                    article.getChangedSignal().remove(_changeHandler);
                }

                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

    @Override
    public boolean cancel() {
        boolean result = false;
        // Notifies only after the base cancel succeeds, waking a doWork blocked on an empty queue
        // so its wait loop sees the non-ACTIVE state.
        if(super.cancel()) {
            synchronized (_lock) {
                _lock.notify();
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean suspend() {
        boolean result = false;
        // Same wake-up as cancel, applied to suspension.
        if (super.suspend()) {
            synchronized (_lock) {
                _lock.notify();
                result = true;
            }
        }
        return result;
    }

    /**
     * Creates an ArticleParse with the folio's binding direction and runs it. Any throwable it
     * recorded is rethrown, which ends the whole folio parse.
     */
    private void parseArticle(final Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                "LazyFolios: About to parse %d (%s)",
                article.getIndex(), article.getId());

        ArticleParse articleParse =
                _operationFactory.createArticleParse(article, _folio.isRightBinding());
        articleParse.run();

        Throwable thrown = articleParse.getThrowable();

        if (thrown != null)
        {
            throw thrown;
        }

        /* Every article must support the folio's orientations: the same ones, or both. */
        if (article.getOrientations() != SupportedOrientations.BOTH
                && _folio.getSupportedOrientations() != article.getOrientations()) {
            // Example: a portrait-only article passes in a portrait folio, and a BOTH article
            // passes in any folio. A portrait-only article in a landscape folio or a BOTH folio
            // throws.
            throw new IllegalStateException("Folio contains articles that do not " +
                    "support all of the folio's orientations!");
        }

        // Progress is reported only after both the parse and the orientation check pass.
        updateProgress(new Progress(article));
    }

    /**
     * Marks the article as pending and listens for its property changes; removeSignalHandler
     * undoes both steps.
     */
    private void addSignalHandler(final Article article)
    {
        _needToBeInstalled.add(article);

        article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandler(final Article article)
    {
        _needToBeInstalled.remove(article);

        article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Returns null for an empty list, and doWork treats that null as nothing to parse. The index
     * is clamped into range: with 5 articles, 7 becomes 4 and -2 becomes 0. Every article is
     * added, including already-parsed ones, because doWork filters those at poll time.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(
            final SignalingList<Article> articles,
            final int currentArticleIndex,
            final boolean isRightToLeft)
    {
        PriorityBlockingQueue<Article> result;

        int totalSize = articles.size();
        if (totalSize < 1)
        {
            result = null;
        }
        else
        {
            int initialArticleIndex = Math.max(0, Math.min(currentArticleIndex, totalSize - 1));
            Comparator<Article> comparator =
                            new WindowThenRemainderOrder(initialArticleIndex, isRightToLeft);

            result = new PriorityBlockingQueue<Article>(totalSize, comparator);
            for (int i = 0; i < totalSize; i++)
            {
                result.add(articles.get(i));
            }
        }

        return result;
    }

    /**
     * Moves every queued article into a new queue ordered around the given index, leaving
     * currentList empty. The index is used as given, without the clamp that
     * buildPrioritizedArticleList applies.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(
            final PriorityBlockingQueue<Article> currentList,
            final int currentArticleIndex,
            final boolean isRightToLeft)
    {
        int size = currentList.size();

        Comparator<Article> comparator =
                new WindowThenRemainderOrder(currentArticleIndex, isRightToLeft);

        PriorityBlockingQueue<Article> newList =
                new PriorityBlockingQueue<Article>(size, comparator);
        currentList.drainTo(newList);

        return newList;
    }
}
