/*
 * Tests start FolioActivity on the free sample folio, either from its folder, through the sdcard
 * browser or through the library's download and view operations. They wait until the folio strip
 * and both article scroll views exist, then drive the screen with synthesized touch events, menu
 * clicks and a link handed to a web view. Results are checked on the folio's focus index, each
 * article's page index and the scroll views' chunk indices. waitFor idles the main looper in 50 ms
 * steps so background work can post back, and fails after 60 s.
 */
package com.ixvevo.android.discover.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.toc.TocListItemView;
import com.ixvevo.android.discover.folioview.toc.TocListView;
import com.ixvevo.android.discover.folioview.view.ArticleView;
import com.ixvevo.android.discover.folioview.view.FolioView;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.placeholder.SdcardBrowserActivity;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The reading screen as the app starts it, on the sample folio in stubs/content/free: a vertical
 * article "welcome" (with a button linking navto://feature) and a paged horizontal article
 * "feature" of two pages. The screen is tablet-sized so that swipes start right of the table of
 * contents' swipe-open band.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w768dp-h1024dp-mdpi")
public class FolioActivityTest {

    /**
     * Absolute, so it resolves from the test's working directory; it serves both as the sdcard
     * pick and as the folio_dir extra.
     */
    private static final File FREE_FOLIO = new File("stubs/content/free").getAbsoluteFile();

    /**
     * Set by startFolio; it stays null in a test that never starts the folio, which tearDown
     * checks.
     */
    private ActivityController<FolioActivity> _controller;
    private FolioActivity _activity;
    private Folio _folio;

    /**
     * The app's storage is mounted, as on a device: downloads need it, and the reader closes a
     * folio whose storage goes away.
     */
    @Before
    public void setUp() {
        // Both the platform's storage state and the app's own test state are mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        TestApplicationState.mountStorage();
    }

    @After
    public void tearDown() throws Exception {
        if (_controller != null) {
            _controller.pause().stop().destroy();
        }
        TestApplicationState.reset();
    }

    @Test
    public void opensAnUnpackedFolioFolderFromTheSdcardBrowser() throws Exception {
        // Picking the folder in the browser starts FolioActivity, and startFolio then runs that
        // same intent.
        SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
        browser.onFileSelected(FREE_FOLIO);

        Intent intent = shadowOf(browser).getNextStartedActivity();
        assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
        startFolio(intent);
        waitForContent();

        // Two articles, focus on the first, one strip slot for each, and the first chunk at the
        // left of the viewport.
        assertEquals(2, _folio.getArticles().size());
        assertEquals(0, focus());
        assertEquals(2, folioScrollView().getContentView().getChildCount());
        assertEquals(0, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
    }

    /**
     * The library lists the sample folios from the local server; the free one is downloaded and
     * viewed as the library's transactions do.
     */
    @Test
    public void opensADownloadedFolioById() throws Exception {
        // Registers stats for the external files directory so the download sees space on it.
        ShadowStatFs.registerStats(MainApplication.getAppContext().getExternalFilesDir(null), 100000, 100000, 100000);
        StubServer.start();
        StubServer.control("/_test/reset");
        // Built but not set up, only to read the injected singletons that the library and its
        // operations share.
        FolioActivity injected = Robolectric.buildActivity(FolioActivity.class).get();
        final LibraryModel libraryModel = field(injected, "_libraryModel");
        OperationFactory operationFactory = field(injected, "_operationFactory");
        BackgroundExecutor executor = field(injected, "_executor");

        LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitFor("the library update", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An update is started only while no operation is running and the folio is not
                // listed yet, so updates are never stacked; the wait ends once the model is idle
                // and lists it.
                boolean idle = libraryModel.getCurrentStateChangingOperation() == null;
                if (idle && freeFolio(libraryModel) == null) {
                    libraryModel.update();
                }
                return idle && freeFolio(libraryModel) != null;
            }
        });
        Folio free = freeFolio(libraryModel);
        final Operation<?> download = operationFactory.createFolioDownload(free);
        download.start(executor);
        waitFor("download", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return download.isDone();
            }
        });
        // A finished download must have no throwable and must leave the folio viewable.
        assertNull(download.getThrowable());
        assertTrue(free.isViewable());

        // The view operation starts FolioActivity from the library, and the intent carries the
        // folio's id.
        operationFactory.createViewFolio("view", free).start(executor);
        Intent intent = waitForStartedActivity(library, FolioActivity.class);
        assertEquals(free.getId(), intent.getStringExtra("folioId"));
        startFolio(intent);

        // The activity must resolve the very Folio object that the library model holds.
        assertSame(free, _folio);
        assertEquals(0, focus());
    }

    @Test
    public void swipesToTheNextAndThePreviousArticle() throws Exception {
        openFreeFolio();

        // From 95% to 50% of the width at mid height is a right-to-left swipe over half the folio,
        // which moves on to the next article; the reverse swipe goes back.
        swipe(0.95f, 0.5f, 0.5f);
        assertEquals(1, focus());
        assertEquals(1, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));

        swipe(0.5f, 0.95f, 0.5f);
        assertEquals(0, focus());
        assertEquals(0, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
    }

    @Test
    public void scrollsThroughThePagesOfAnArticleBeforeLeavingIt() throws Exception {
        openFreeFolio();
        swipe(0.95f, 0.5f, 0.5f);
        Article feature = _folio.getArticles().get(1);
        assertEquals(0, feature.getScrollPosition().getFocusIndex());

        // Away from the feature's overlays, on its first page.
        swipe(0.95f, 0.5f, 0.45f);
        // Within the feature a swipe turns the page but leaves the folio's focus on the feature;
        // swiping back returns to page 0 without leaving it.
        assertEquals(1, feature.getScrollPosition().getFocusIndex());
        assertEquals(1, focus());

        swipe(0.5f, 0.95f, 0.45f);
        assertEquals(0, feature.getScrollPosition().getFocusIndex());
        assertEquals(1, focus());
    }

    /**
     * The last page of the last article is the end of both scroll views: a swipe on it moves
     * neither, and both stay settled on their last chunk.
     */
    @Test
    public void aSwipePastTheLastPageOfTheLastArticleMovesNothing() throws Exception {
        openFreeFolio();
        // These two swipes reach the feature, then its second and last page.
        swipe(0.95f, 0.5f, 0.5f);
        swipe(0.95f, 0.5f, 0.45f);
        ScrollView2D featureScrollView = articleScrollView(1);
        int folioX = folioScrollView().getScrollX();
        int featureX = featureScrollView.getScrollX();

        swipe(0.95f, 0.5f, 0.45f);

        assertEquals(1, focus());
        assertEquals(1, _folio.getArticles().get(1).getScrollPosition().getFocusIndex());
        assertEquals(folioX, folioScrollView().getScrollX());
        assertEquals(featureX, featureScrollView.getScrollX());
        // The feature has two pages, so chunk 1 at the right edge is the end.
        assertEquals(1, featureScrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
    }

    @Test
    public void jumpsToAnArticleFromTheTableOfContents() throws Exception {
        openFreeFolio();

        // The table of contents opens from the menu; the row is matched by the identity of its
        // article, not by its position.
        shadowOf(_activity).clickMenuItem(R.id.toc_btn);
        idle(500);
        TocListView toc = (TocListView) _activity.findViewById(R.id.tocListView);
        for (int i = 0; i < toc.getChildCount(); i++) {
            TocListItemView row = (TocListItemView) toc.getChildAt(i);
            if (row.getArticle() == _folio.getArticles().get(1)) {
                toc.performItemClick(row, i, toc.getItemIdAtPosition(i));
            }
        }
        idle(1000);

        assertEquals(1, focus());
        assertEquals(1, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
    }

    @Test
    public void goesBackToTheLastSavedPosition() throws Exception {
        openFreeFolio();
        swipe(0.95f, 0.5f, 0.5f);
        assertEquals(1, focus());
        // Moving to another article shows the back button; going back returns to the first article
        // and hides the button again.
        MenuItem back = field(_activity, "_backButton");
        assertTrue(back.isVisible());

        shadowOf(_activity).clickMenuItem(R.id.back);
        idle(1000);

        assertEquals(0, focus());
        assertEquals(0, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertFalse(back.isVisible());
    }

    @Test
    public void goesHomeToTheLibrary() throws Exception {
        openFreeFolio();

        shadowOf(_activity).clickMenuItem(android.R.id.home);

        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(LibraryActivity.class.getName(), intent.getComponent().getClassName());
        // The library is brought forward with REORDER_TO_FRONT rather than started over.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    /**
     * The feature's HTML page links navto://welcome; its web view hands the link to the app.
     */
    @Test
    public void followsANavtoLinkToAnotherArticle() throws Exception {
        openFreeFolio();
        swipe(0.95f, 0.5f, 0.5f);
        // The first HtmlAssetView in the feature's scroll view; true from shouldOverrideUrlLoading
        // means the app takes the link, and the idle lets the navigation finish.
        WebView page = (WebView) find(articleScrollView(1), HtmlAssetView.class);

        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "navto://welcome"));
        idle(1000);

        assertEquals(0, focus());
        assertEquals(0, folioScrollView().getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
    }

    private void openFreeFolio() throws Exception {
        Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class);
        // The folder is passed as a file Uri in the folio_dir extra.
        intent.putExtra("folio_dir", android.net.Uri.fromFile(FREE_FOLIO));
        startFolio(intent);
        waitForContent();
    }

    /**
     * Starts the activity and waits until the folio strip holds a slot for each article.
     */
    private void startFolio(Intent intent) throws Exception {
        // setup runs the activity through create, start and resume; the folio is read from the
        // view model that the activity was given.
        _controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        _activity = _controller.get();
        _folio = FolioActivityTest.<FolioViewModel>field(_activity, "_viewModel").getCurrentFolio();
        assertNotNull(_folio);
        waitFor("the folio strip", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // folioScrollView is null until FolioView's first child is a ScrollView2D, so the
                // null check comes first.
                return folioScrollView() != null && folioScrollView().getContentView().getChildCount() == _folio.getArticles().size();
            }
        });
    }

    /**
     * Waits until both articles show their pages in place of their info views.
     */
    private void waitForContent() throws Exception {
        waitFor("the articles' pages", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // articleScrollView stays null while an article's slot holds its info view rather
                // than its pages.
                return articleScrollView(0) != null && articleScrollView(1) != null;
            }
        });
    }

    /**
     * An injected field of the activity: the app's singletons, as the graph gives them to it.
     */
    @SuppressWarnings("unchecked")
    private static <T> T field(FolioActivity activity, String name) throws Exception {
        // getDeclaredField only finds fields declared on FolioActivity itself; the unchecked cast
        // means a wrong type only fails at the caller's assignment.
        Field field = FolioActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(activity);
    }

    private int focus() {
        // The folio's focus index is the index of the article in view.
        return _folio.getScrollPosition().getFocusIndex();
    }

    private ScrollView2D folioScrollView() {
        // The strip is the first child of folio_root, and only while that child is a ScrollView2D.
        View child = ((FolioView) _activity.findViewById(R.id.folio_root)).getChildAt(0);
        return child instanceof ScrollView2D ? (ScrollView2D) child : null;
    }

    private ScrollView2D articleScrollView(int index) {
        ViewGroup content = folioScrollView().getContentView();
        for (int i = 0; i < content.getChildCount(); i++) {
            View articleView = content.getChildAt(i);
            // An article view's id is matched against the article index, and it counts only once
            // its first child is a ScrollView2D.
            if (articleView instanceof ArticleView && articleView.getId() == index
                    && ((ArticleView) articleView).getChildAt(0) instanceof ScrollView2D) {
                return (ScrollView2D) ((ArticleView) articleView).getChildAt(0);
            }
        }
        return null;
    }

    private static View find(View view, Class<?> type) {
        // Depth-first; the view itself is checked first, and the first match wins.
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * A quick swipe across the folio, between fractions of its width, at a fraction of its height.
     */
    private void swipe(float fromX, float toX, float atY) {
        ScrollView2D folio = folioScrollView();
        int[] location = new int[2];
        folio.getLocationOnScreen(location);
        // Screen coordinates are the folio's origin plus the fractions of its size; on a folio at
        // x 0 that is 700 px wide, fromX 0.95 gives 665 and toX 0.5 gives 350.
        float startX = location[0] + folio.getWidth() * fromX;
        float endX = location[0] + folio.getWidth() * toX;
        float y = location[1] + folio.getHeight() * atY;

        long downTime = SystemClock.uptimeMillis();
        touch(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y);
        // Five moves, 10 ms apart, each a fifth further along, then the up at 60 ms, so the whole
        // gesture is quick.
        for (int step = 1; step <= 5; step++) {
            touch(downTime, downTime + step * 10, MotionEvent.ACTION_MOVE, startX + (endX - startX) * step / 5, y);
        }
        touch(downTime, downTime + 60, MotionEvent.ACTION_UP, endX, y);
        // A second of looper time lets the scroll settle on a chunk.
        idle(1000);
    }

    private void tap(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        touch(downTime, downTime, MotionEvent.ACTION_DOWN, x, y);
        touch(downTime, downTime + 50, MotionEvent.ACTION_UP, x, y);
        idle(1000);
    }

    private void touch(long downTime, long eventTime, int action, float x, float y) {
        // Meta state 0; each event is recycled once the activity has dispatched it.
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        _activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void idle(long millis) {
        // Advances the main looper's clock and runs every task due within the span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * The activity started next of the given class; the library may start others first.
     */
    private static Intent waitForStartedActivity(final LibraryActivity activity, final Class<?> type) throws Exception {
        final Intent[] started = new Intent[1];
        waitFor("a started " + type.getSimpleName(), new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Each call takes the next started intent off the queue; the first one of the
                // wanted class is kept, and others are dropped.
                Intent intent = shadowOf(activity).getNextStartedActivity();
                if (intent != null && type.getName().equals(intent.getComponent().getClassName())) {
                    started[0] = intent;
                }
                return started[0] != null;
            }
        });
        return started[0];
    }

    private static Folio freeFolio(LibraryModel libraryModel) {
        for (Folio folio : libraryModel.getFolios().values()) {
            // Matched by product id; null while the library does not list the folio yet.
            if ("com.ixvevo.sample.free".equals(folio.getProductId())) {
                return folio;
            }
        }
        return null;
    }

    /**
     * Background work posts to the main looper, which runs only while the test idles it.
     */
    private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The 60 s deadline is on the wall clock; each round idles the looper, then sleeps so
        // background threads can move on.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue(what + " timed out", System.currentTimeMillis() < deadline);
            idle(50);
            Thread.sleep(20);
        }
    }
}
