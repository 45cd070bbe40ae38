/*
 * Checks, under Robolectric, which hits the app records in ADMS_Measurement.sentHits and when, and
 * which client events reach stubs/server.py. Each test starts with a running, freshly reset stub
 * server and an empty hit list, and resets the app's statics afterwards. The analytics opt-in is
 * written straight to default shared preferences under the key named by preferences_key_analytics.
 * Hits are drained by idling the main looper and then the tracker thread's looper, and are looked
 * up by page-name prefix and exact event list. waitFor repeats that draining until a condition
 * holds or a minute passes.
 */
package com.ixvevo.android.discover.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioDownloadProgress;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Locale;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import dagger.ObjectGraph;

/**
 * What the app measures through the measurement SDK stand-in, the opt-in that governs it, and the
 * client events the logging service sends to stubs/server.py.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /** Held here because signals keep their handlers weakly. */
    private Signal.Handler<Operation<FolioDownloadProgress>> _damage;

    @Before
    public void setUp() throws Exception {
        // Returns at once when something already answers on the port, so only the first test of a
        // run pays for starting the server.
        StubServer.start();
        // Clears the server's state, including the events that serverEvents reads, so one test's
        // client events cannot satisfy another's match.
        StubServer.control("/_test/reset");
        // The hit list is static and outlives each test's application, so it is emptied here or
        // earlier tests' hits would be found.
        ADMS_Measurement.sentHits.clear();
    }

    @After
    public void tearDown() throws Exception {
        // Lets the next test's MainApplication build its database helper and DAOs again.
        TestApplicationState.reset();
    }

    @Test
    public void appStartAndCloseAreMeasuredWhileAnalyticsIsOn() throws Exception {
        setAnalytics(true);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // Both looper stages must drain before the startup hit is in the list; without this the
        // lookup runs too early and returns null.
        idleTracker();
        assertNotNull(sent("App Startup", "event1"));

        library.pause().stop();
        idleTracker();
        // Pausing and stopping the only activity is what is expected to produce the close hit.
        assertNotNull(sent("App Close", "event5"));
    }

    @Test
    public void nothingIsSentAfterTheUserTurnsAnalyticsOff() throws Exception {
        setAnalytics(true);
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        idleTracker();
        setAnalytics(false);
        // Emptied after the switch is flipped, so only hits produced while analytics is off are
        // checked.
        ADMS_Measurement.sentHits.clear();

        library.pause().stop();
        idleTracker();
        assertTrue(ADMS_Measurement.sentHits.isEmpty());
    }

    @Test
    public void theFirstRunPromptAsksOnceAndItsAnswerIsKept() throws Exception {
        ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
        // No preference was set beforehand, so setup alone must show exactly one prompt with the
        // recommendDataCollection title.
        assertEquals(1, prompts().size());

        prompts().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleTracker();
        // Stored under the key the settings switch shows, and the tracker follows it at once.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean(RuntimeEnvironment.getApplication().getString(R.string.preferences_key_analytics), false));
        // The startup hit is only expected once the user accepts, which shows that the tracker
        // follows the new value without a restart.
        assertNotNull(sent("App Startup", "event1"));

        library.pause().resume();
        // getShownDialogs keeps every dialog shown so far, so a count still at 1 means resuming
        // did not prompt again.
        assertEquals(1, prompts().size());
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-mdpi")
    public void openingAFolioMeasuresItsArticleViewAndTheAutoStartedSlideshow() throws Exception {
        setAnalytics(true);
        Intent intent = new Intent(MainApplication.getAppContext(), FolioActivity.class);
        intent.putExtra("folio_dir", Uri.fromFile(new File("stubs/content/free").getAbsoluteFile()));
        ActivityController<FolioActivity> folio = Robolectric.buildActivity(FolioActivity.class, intent).setup();
        try {
            // The folio loads and starts its slideshow off the test thread, so the test waits for
            // both hits instead of checking once.
            waitFor(() -> sent("Content View", "event2,event35") != null && sent("Overlay Started", "event15") != null);

            assertTrue(sent("Content View", "event2,event35").evars.containsValue("Welcome"));
            ADMS_Measurement.Hit start = sent("Overlay Started", "event15");
            assertTrue(start.evars.containsValue("gallery"));
            // The overlay hit must carry the engagement type that marks a slideshow started by
            // itself rather than by a tap.
            assertTrue(start.evars.containsValue(EngagementType.AUTO_STARTED.toString()));
        } finally {
            folio.pause().stop().destroy();
        }
    }

    @Test
    public void purchasePricesAreSentWithADecimalPointWhateverTheDeviceLocale() {
        Locale deviceLocale = Locale.getDefault();
        // The German locale writes decimals with a comma, so any locale-sensitive formatting would
        // produce "4,99" and fail the assertion.
        Locale.setDefault(Locale.GERMANY);
        try {
            // 4,990,000 micros divided by one million is 4.99.
            assertEquals("4.99", AnalyticsEventHelper.getPriceFromPriceAmountMicros("4990000"));
            // The currency sign and the grouping comma must both be dropped: "$1,299.99" becomes
            // 1299.99.
            assertEquals("1299.99", AnalyticsEventHelper.getPriceFromFormattedPrice("$1,299.99"));
        } finally {
            // Restored in finally, because the default locale is JVM-wide and would otherwise leak
            // into later tests.
            Locale.setDefault(deviceLocale);
        }
    }

    @Test
    public void aFailedDownloadLogsItsClientEventToTheLoggingService() throws Exception {
        TestApplicationState.mountStorage();
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        LibraryModel libraryModel = graph.get(LibraryModel.class);
        LibraryUpdate update = libraryModel.update();
        // Waits until the update has finished and no longer holds the library's state-changing
        // slot, so the download below is not started while it still runs.
        waitFor(() -> update.isDone() && libraryModel.getCurrentStateChangingOperation() != update);
        Folio free = null;
        for (Folio folio : libraryModel.getFolios().values()) {
            // Keeps the folio with this product ID; if none matches, free stays null.
            if ("com.ixvevo.sample.free".equals(folio.getProductId())) {
                free = folio;
            }
        }

        // Once the manifest is in, an article's archive changes on the server, so its MD5 fails validation.
        File changed = new File("stubs/content/free/welcome/map.png");
        byte[] original = Files.readAllBytes(changed.toPath());
        byte[] damaged = original.clone();
        // Flipping the lowest bit of the middle byte keeps the size but changes the file's MD5.
        damaged[damaged.length / 2] ^= 1;
        FolioDownload download = graph.get(OperationFactory.class).createFolioDownload(free);
        AtomicBoolean done = new AtomicBoolean(false);
        _damage = op -> {
            // getAndSet makes the write happen once, on the first progress report in the
            // DOWNLOADING state, after the manifest with the expected checksum has been read.
            if (op.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING && !done.getAndSet(true)) {
                try {
                    Files.write(changed.toPath(), damaged);
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        };
        download.getProgressSignal().add(_damage);
        try {
            download.start(graph.get(BackgroundExecutor.class));
            waitFor(download::isDone);
        } finally {
            // Writes the original bytes back even if the download throws, so later tests read an
            // intact sample folio.
            Files.write(changed.toPath(), original);
        }

        assertEquals(OperationState.FAILED, download.getState());
        // (?s) lets .* cross line breaks in the server's event dump, and [^}]* keeps the reason
        // inside the same JSON object as the ViewerArticleError code.
        waitFor(() -> serverEvents().matches("(?s).*\"code\": \"ViewerArticleError\"[^}]*underlayingReason=MD5Mismatch articleId=welcome.*"));
    }

    private static void setAnalytics(boolean on) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(RuntimeEnvironment.getApplication().getString(R.string.preferences_key_analytics), on).commit();
    }

    /** The last hit sent with this page name (or one that begins with it) and these events. */
    private static ADMS_Measurement.Hit sent(String pageName, String events) {
        synchronized (ADMS_Measurement.sentHits) {
            ADMS_Measurement.Hit found = null;
            for (ADMS_Measurement.Hit hit : ADMS_Measurement.sentHits) {
                // Matches pages that begin with the name, but requires the event list to be equal.
                // Because the loop does not stop at a match, the last matching hit is returned.
                if (hit.appState != null && hit.appState.startsWith(pageName) && events.equals(hit.events)) {
                    found = hit;
                }
            }
            return found;
        }
    }

    private static List<AlertDialog> prompts() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.recommendDataCollection);
        List<AlertDialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only alert dialogs titled with the data-collection text count, so other dialogs the
            // library shows do not change the number.
            if (dialog instanceof AlertDialog && title.contentEquals(shadowOf((AlertDialog) dialog).getTitle())) {
                prompts.add((AlertDialog) dialog);
            }
        }
        return prompts;
    }

    /** Runs what the main thread, then the tracker thread, have queued. */
    private static void idleTracker() throws InterruptedException {
        // Runs the main thread's queued work first, since that work may post to the tracker.
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Looper looper = thread instanceof HandlerThread ? ((HandlerThread) thread).getLooper() : null;
            CountDownLatch reached = new CountDownLatch(1);
            // Messages on a looper run in order, so once the posted countDown runs, everything
            // queued on the tracker before it has run. A false from post skips the wait, and the
            // wait gives up after 10 seconds.
            if ("TrackerService Thread".equals(thread.getName()) && looper != null && new Handler(looper).post(reached::countDown)) {
                reached.await(10, TimeUnit.SECONDS);
            }
        }
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            // Fails once 60,000 ms have passed without the condition holding; before that, each
            // round drains both loopers and sleeps 20 ms.
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idleTracker();
            Thread.sleep(20);
        }
    }

    private static String serverEvents() throws Exception {
        // Reads the server's record of received client events as text for regex matching.
        try (InputStream in = new URL("http://127.0.0.1:" + StubServer.PORT + "/_test/events").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
