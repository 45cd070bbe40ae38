/*
 * Drives the library screen under Robolectric against the stub content server and checks how a
 * cover's state label and progress view change as the cover is tapped. Each test builds a
 * LibraryActivity, polls with waitUntil until the covers found by the support helper cover()
 * appear, then clicks one and reads its label through state(). The first test follows a free cover
 * from download to opening it; the second makes storage report no room so the download stops, then
 * restores storage and taps again to resume. tearDown resets the shared application state after
 * each test.
 */
package com.ixvevo.android.discover.library;

import static com.ixvevo.android.discover.content.ReaderTestSupport.cover;
import static com.ixvevo.android.discover.content.ReaderTestSupport.state;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.ReaderTestSupport;
import com.ixvevo.android.discover.folioview.FolioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The library screen's covers against stubs/server.py serving stubs/content. */
@RunWith(RobolectricTestRunner.class)
public class CoverViewTest {

    @Before
    public void setUp() throws Exception {
        ReaderTestSupport.prepareLibrary();
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included, because state such as storage mounted by
        // mountStorage belongs to the application and would otherwise reach the next test.
        TestApplicationState.reset();
    }

    @Test
    public void tappingAFreeCoverDownloadsItAndTappingAgainOpensIt() throws Exception {
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // The covers appear only after the library has loaded in the background, so cover() can
        // return null until then; clicking earlier would throw.
        waitUntil(() -> cover(library, "Paid Issue", "$1.99") != null && cover(library, "Free Issue", "Free") != null);
        CoverView free = cover(library, "Free Issue", "Free");

        free.performClick();
        // Read with no looper idling in between, so the label must change within the click itself.
        assertEquals(library.getString(R.string.cover_downloading), state(free));

        // The download runs to its end: the folio can be read and the cover shows no progress.
        String read = library.getString(R.string.cover_read);
        // The read label alone is not enough: the progress view must also have become GONE before
        // the second tap.
        waitUntil(() -> read.equals(state(free)) && free.findViewById(R.id.cover_progress).getVisibility() == View.GONE);
        free.performClick();

        // The second tap starts an activity; getNextStartedActivity returns its intent, or null if
        // the tap started nothing.
        Intent reading = shadowOf(library).getNextStartedActivity();
        assertNotNull(reading);
        assertEquals(FolioActivity.class.getName(), reading.getComponent().getClassName());
        // Only the presence of the folioId extra is checked, not its value.
        assertNotNull(reading.getStringExtra("folioId"));
    }

    /** A download that failed for want of room stays with its cover; a tap, once there is room, resumes it. */
    @Test
    public void tappingACoverWhoseDownloadFailedResumesIt() throws Exception {
        File storage = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // registerStats(path, blockCount, freeBlocks, availableBlocks) gives 100000 blocks with 0
        // free and 0 available, so the download meets storage with no room; it is registered
        // before the activity is built.
        ShadowStatFs.registerStats(storage, 100000, 0, 0);
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitUntil(() -> cover(library, "Free Issue", "Free") != null);
        CoverView free = cover(library, "Free Issue", "Free");

        free.performClick();
        String resume = library.getString(R.string.cover_resume);
        // The failed download leaves the cover showing the resume label.
        waitUntil(() -> resume.equals(state(free)));
        assertEquals(View.GONE, free.findViewById(R.id.cover_progress).getVisibility());

        // A tap while the failed run is still ending is lost, as on a device; the user taps again.
        TestApplicationState.mountStorage();
        // The loop taps on every poll while the label still reads resume, because a tap during the
        // end of the failed run has no effect; it ends once the label has changed.
        waitUntil(() -> {
            if (resume.equals(state(free))) {
                free.performClick();
            }
            return !resume.equals(state(free));
        });
        String read = library.getString(R.string.cover_read);
        waitUntil(() -> read.equals(state(free)) && free.findViewById(R.id.cover_progress).getVisibility() == View.GONE);
    }

    /** Runs the main looper and lets background work go on until the condition holds. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Sixty seconds; each round idles 20 ms of looper time and sleeps 20 ms, so about 1500
        // rounds at most.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idleFor advances the paused main looper's clock by 20 ms and runs the tasks that
            // come due, while the sleep gives real background threads time to work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
