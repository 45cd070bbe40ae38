/*
 * Tests the lifecycle of the free sample folio: downloading, pausing and resuming, cancelling,
 * failing on a changed archive, updating one article and archiving, all against the stub server
 * that serves files from the sample folder. setUp mounts storage, resets the server, takes the
 * OperationFactory and BackgroundExecutor from the application graph, runs a library update and
 * keeps the folio whose product id is the free sample. Each test makes operations through the
 * factory, starts them on that executor and waits in waitUntilRemoved until each is done and the
 * folio has let go of it. Progress handlers go through keep() so they stay reachable for the
 * test's length. Tests that edit served files restore them in finally blocks.
 */
package com.ixvevo.android.discover.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.ViewerException;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.exceptions.SectionDownloadException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import dagger.ObjectGraph;

/** Downloading, pausing, cancelling, updating and archiving the free sample folio of stubs/server.py. */
@RunWith(RobolectricTestRunner.class)
public class FolioDownloadTest {

    /**
     * The files the server hands out for the free folio; writing here changes what later requests
     * receive, so every edit is undone in a finally block.
     */
    private static final File SAMPLE = new File("stubs/content/free");

    private OperationFactory _operationFactory;
    private BackgroundExecutor _executor;
    private Folio _folio;
    /** Signals hold their handlers weakly. */
    private final List<Object> _handlers = new ArrayList<Object>();

    @Before
    public void setUp() throws Exception {
        TestApplicationState.mountStorage();
        StubServer.start();
        StubServer.control("/_test/reset");
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _operationFactory = graph.get(OperationFactory.class);
        _executor = graph.get(BackgroundExecutor.class);

        final LibraryModel libraryModel = graph.get(LibraryModel.class);
        // The update must finish here because the free folio is looked up among the model's folios
        // afterwards.
        final LibraryUpdate update = libraryModel.update();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return update.isDone() && libraryModel.getCurrentStateChangingOperation() != update;
            }
        });
        // Scans every folio and keeps the one with the free sample's product id; assertNotNull
        // then fails setUp if the server listed none.
        for (Folio folio : libraryModel.getFolios().values()) {
            if ("com.ixvevo.sample.free".equals(folio.getProductId())) {
                _folio = folio;
            }
        }
        assertNotNull(_folio);
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void downloadInstallsTheFreeFolioAndNotifies() throws Exception {
        FolioDownload download = _operationFactory.createFolioDownload(_folio);
        download.start(_executor);
        waitUntilRemoved(download);

        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(_folio.isInstalled());
        assertTrue(_folio.isViewable());
        // Two parts, welcome and feature, each installed with its own article manifest.
        assertEquals(2, _folio.getPartsMap().size());
        for (FolioPart<?> part : _folio.getPartsMap().values()) {
            assertTrue(part.isInstalled());
            assertTrue(new File(part.getRoot(), "Folio.xml").isFile());
        }
        assertEquals(FolioDownloadProgress.State.COMPLETED, download.getProgress().getState());
        // The bytes counted must equal the folio's download size exactly, so no byte was counted
        // twice or missed.
        assertEquals(_folio.getDownloadSize(), download.getProgress().getBytesDownloaded());
        // The server records a download only with the nonce of the entitlement it granted.
        assertTrue(serverList("downloads").contains("\"folioId\": \"free\""));

        Context context = MainApplication.getAppContext();
        // getNotification(0) looks up the notification posted with id 0.
        Notification notification = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals(context.getString(R.string.notification_download_complete),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void pausedDownloadResumesToTheEnd() throws Exception {
        final FolioDownload download = _operationFactory.createFolioDownload(_folio);
        // The pause comes from the progress handler, on the download's own thread, while the
        // download is partway through.
        AtomicBoolean paused = onFirstBytes(download, new Runnable() {
            @Override
            public void run() {
                download.pause();
            }
        });
        download.start(_executor);
        // Waits for the flag that is set just after pause() returns, and only then checks the
        // state.
        waitFor(flag(paused));

        assertEquals(OperationState.PAUSED, download.getState());
        assertFalse(_folio.isInstalled());

        // resume() must return true for a paused download, and the same operation then runs to the
        // end.
        assertTrue(download.resume());
        waitUntilRemoved(download);

        assertEquals(OperationState.COMPLETED, download.getState());
        assertTrue(_folio.isInstalled());
        for (FolioPart<?> part : _folio.getPartsMap().values()) {
            assertTrue(part.isInstalled());
        }
    }

    @Test
    public void cancelledDownloadLeavesTheFolioNotDownloaded() throws Exception {
        final FolioDownload download = _operationFactory.createFolioDownload(_folio);
        onFirstBytes(download, new Runnable() {
            @Override
            public void run() {
                // The cancel comes partway through the download, as in the pause test.
                download.cancel();
            }
        });
        download.start(_executor);
        waitUntilRemoved(download);

        assertEquals(OperationState.CANCELLED, download.getState());
        assertFalse(_folio.isInstalled());
        assertFalse(_folio.isViewable());
        // An empty parts map and canDownload() show that no partial content is left attached to
        // the folio.
        assertTrue(_folio.getPartsMap().isEmpty());
        assertTrue(_folio.canDownload());
    }

    @Test
    public void partWithAnotherMd5FailsTheDownloadAndTheFolioStaysNotViewable() throws Exception {
        // Once the manifest is in, the first article's archive changes on the server.
        final File changed = new File(SAMPLE, "welcome/map.png");
        // The original bytes are kept so the finally block can restore the file before any
        // assertion runs, whatever happens.
        final byte[] original = Files.readAllBytes(changed.toPath());
        final byte[] damaged = original.clone();
        // Flips the lowest bit of the middle byte: in a 1000-byte file, byte 500 changes, say from
        // 0x41 to 0x40, so the size stays the same and only the MD5 differs.
        damaged[damaged.length / 2] ^= 1;
        final FolioDownload download = _operationFactory.createFolioDownload(_folio);
        final AtomicBoolean done = new AtomicBoolean(false);
        download.getProgressSignal().add(keep(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                // Acts only on the first DOWNLOADING report; getAndSet makes sure the file is
                // written once even though progress is reported many times.
                if (op.getProgress().getState() == FolioDownloadProgress.State.DOWNLOADING && !done.getAndSet(true)) {
                    try {
                        Files.write(changed.toPath(), damaged);
                    } catch (Exception e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }));
        try {
            download.start(_executor);
            // Waits only for isDone here, since the test checks the failure, not the folio's
            // release of the operation.
            waitFor(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return download.isDone();
                }
            });
        } finally {
            Files.write(changed.toPath(), original);
        }

        assertEquals(OperationState.FAILED, download.getState());
        assertTrue(download.getThrowable() instanceof SectionDownloadException);
        assertEquals(MainApplication.getResourceString(R.string.error_invalid_md5),
                ((ViewerException) download.getThrowable()).getUserFacingErrorMessage());
        assertFalse(_folio.isViewable());
        assertFalse(_folio.isInstalled());
    }

    @Test
    public void updateReplacesTheArticleTheServerHasANewerVersionOf() throws Exception {
        FolioDownload download = _operationFactory.createFolioDownload(_folio);
        download.start(_executor);
        waitUntilRemoved(download);
        FolioPart<?> oldFeature = part("feature");
        File oldRoot = oldFeature.getRoot();

        File manifest = new File(SAMPLE, "Folio.xml");
        byte[] original = Files.readAllBytes(manifest.toPath());
        try {
            // Raises the feature article's serverVersion from 1 to 2 in the top-level manifest;
            // the search text must match the file exactly, or replace changes nothing and the
            // update finds no newer version.
            Files.write(manifest.toPath(), new String(original, StandardCharsets.UTF_8)
                    .replace("id=\"feature\" index=\"1\" section=\"main\" serverVersion=\"1\"",
                            "id=\"feature\" index=\"1\" section=\"main\" serverVersion=\"2\"")
                    .getBytes(StandardCharsets.UTF_8));
            FolioUpdate update = _operationFactory.createFolioUpdate(_folio);
            update.start(_executor);
            waitUntilRemoved(update);
            assertEquals(OperationState.COMPLETED, update.getState());
            // The progress ends at its total: the unchanged article counts once.
            assertEquals(update.getProgress().getTotalBytes(), update.getProgress().getBytesDownloaded());
        } finally {
            Files.write(manifest.toPath(), original);
        }

        FolioPart<?> newFeature = part("feature");
        // The update replaces the part with a new object rather than changing the old one in
        // place.
        assertNotSame(oldFeature, newFeature);
        assertTrue(newFeature.isInstalled());
        assertEquals(2, newFeature.getInstalledVersion());
        assertTrue(new File(newFeature.getRoot(), "Folio.xml").isFile());
        // The old version's folder is deleted once the new one is installed.
        assertFalse(oldRoot.exists());
        // The unchanged welcome article keeps version 1.
        assertEquals(1, part("welcome").getInstalledVersion());
        assertTrue(_folio.isInstalled());
        assertTrue(_folio.isViewable());
    }

    @Test
    public void archiveRemovesTheContentAndTheFolioCanBeDownloadedAgain() throws Exception {
        FolioDownload download = _operationFactory.createFolioDownload(_folio);
        download.start(_executor);
        waitUntilRemoved(download);
        // Roots are gathered before archiving, because the archive empties the parts map.
        List<File> roots = new ArrayList<File>();
        for (FolioPart<?> part : _folio.getPartsMap().values()) {
            roots.add(part.getRoot());
        }

        FolioArchive archive = _operationFactory.createFolioArchive(_folio);
        archive.start(_executor);
        waitUntilRemoved(archive);

        assertEquals(OperationState.COMPLETED, archive.getState());
        for (File root : roots) {
            assertFalse(root.exists());
        }
        assertFalse(_folio.isInstalled());
        assertFalse(_folio.isViewable());
        assertTrue(_folio.getPartsMap().isEmpty());
        assertTrue(_folio.canDownload());

        // Downloaded again at once, before the library updates, it has its articles again.
        FolioDownload again = _operationFactory.createFolioDownload(_folio);
        again.start(_executor);
        waitUntilRemoved(again);
        assertEquals(OperationState.COMPLETED, again.getState());
        assertEquals(2, _folio.getPartsMap().size());
        for (FolioPart<?> part : _folio.getPartsMap().values()) {
            assertTrue(new File(part.getRoot(), "Folio.xml").isFile());
        }
    }

    private FolioPart<?> part(String id) {
        for (FolioPart<?> part : _folio.getPartsMap().values()) {
            if (id.equals(part.getId())) {
                return part;
            }
        }
        throw new AssertionError("no part " + id);
    }

    /** Runs the action on the download's thread when it first reports downloaded bytes. */
    private AtomicBoolean onFirstBytes(FolioDownload download, final Runnable action) {
        final AtomicBoolean done = new AtomicBoolean(false);
        download.getProgressSignal().add(keep(new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> op) {
                FolioDownloadProgress progress = op.getProgress();
                if (progress.getBytesDownloaded() > 0 && progress.getBytesDownloaded() < progress.getTotalBytes()
                        && !done.get()) {
                    action.run();
                    done.set(true);
                }
            }
        }));
        return done;
    }

    /**
     * Returns the handler unchanged so it can be wrapped inline where it is added to a signal.
     */
    private <H> H keep(H handler) {
        _handlers.add(handler);
        return handler;
    }

    private static Callable<Boolean> flag(final AtomicBoolean flag) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return flag.get();
            }
        };
    }

    private void waitUntilRemoved(final Operation<?> operation) throws Exception {
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Compares with the folio's current operation, since these operations are held by
                // the folio.
                return operation.isDone() && _folio.getCurrentStateChangingOperation() != operation;
            }
        });
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // idle() runs queued main-looper work, such as posting the notification, without
            // moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static String serverList(String name) throws Exception {
        // Reads one of the server's /_test/ lists as raw text; the download test searches this
        // text, so the spacing of the server's JSON matters.
        try (InputStream in = new URL("http://127.0.0.1:" + StubServer.PORT + "/_test/" + name).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
