/*
 * Exercises the library operations that call the distribution server (the library update, folio
 * info for one product and the cover preview load) against the stub server, which is reset before
 * each test. setUp takes the LibraryModel and DistributionService singletons from the
 * application's Dagger ObjectGraph by injecting a LoadPreview that is never started. Each test
 * starts an operation and blocks in run() until it is done and the model no longer holds it as its
 * current state-changing operation. Operations the test builds itself are injected, then
 * postConstruct is called, then they are started on the test's own thread pool, in that order;
 * tearDown shuts that pool down.
 */
package com.ixvevo.android.discover.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.exceptions.DistributionException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import dagger.ObjectGraph;

/** The library's jobs that use the distribution server, against stubs/server.py serving stubs/content. */
@RunWith(RobolectricTestRunner.class)
public class DistributionJobsTest {

    /**
     * A cached pool adds threads as operations start; shutdownNow in tearDown interrupts whatever
     * is still running.
     */
    private final ExecutorService _executor = Executors.newCachedThreadPool();
    private ObjectGraph _graph;
    private LibraryModel _libraryModel;
    private DistributionService _distributionService;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Sent before every test, so no test depends on server state left by an earlier one.
        StubServer.control("/_test/reset");
        _graph = MainApplication.getApplication().getApplicationGraph();
        // LoadPreview is an entry point of the graph that is handed both singletons.
        LoadPreview entryPoint = new LoadPreview(null, null, 0, 0);
        _graph.inject(entryPoint);
        _libraryModel = entryPoint._libraryModel;
        _distributionService = entryPoint._distributionService;
    }

    @After
    public void tearDown() throws Exception {
        _executor.shutdownNow();
        TestApplicationState.reset();
    }

    @Test
    public void updateListsAndStoresTheSampleFolios() throws Exception {
        // update() hands back an operation already under way; run() only waits for it.
        LibraryUpdate update = run(_libraryModel.update());

        assertEquals(OperationState.COMPLETED, update.getState());
        // getFolios() is keyed by folio id, while the sample folios are told apart here by product
        // id.
        Map<String, Folio> byProduct = foliosByProduct(_libraryModel.getFolios().values());
        assertEquals(2, byProduct.size());

        Folio free = byProduct.get("com.ixvevo.sample.free");
        assertEquals("Ixvevo Sample", free.getMagazineTitle());
        assertEquals("Free Issue", free.getFolioNumber());
        // day() formats in UTC, so the expected day does not depend on the test machine's time
        // zone.
        assertEquals("2024-01-15", day(free));
        assertTrue(free.isFree());

        Folio paid = byProduct.get("com.ixvevo.sample.paid");
        assertEquals("Paid Issue", paid.getFolioNumber());
        assertEquals("2024-02-15", day(paid));
        assertFalse(paid.isFree());
        assertEquals("$1.99", paid.getPrice());

        // The same product ids must also be in the database, showing the update stored the folios
        // and not just kept them in memory.
        assertEquals(byProduct.keySet(), foliosByProduct(Folio.getDao().queryForAll()).keySet());
    }

    @Test
    public void secondUpdateWithNothingChangedGets304AndChangesNothing() throws Exception {
        run(_libraryModel.update());
        // Asking the service directly with the model's stored last-modified date must give HTTP
        // 304 Not Modified, so the second update runs against a server reporting nothing new.
        assertEquals(304, _distributionService.getFolios(_libraryModel.getServerLastModifiedDate(), null).responseCode);
        // A clone, so the later comparison is against a snapshot rather than the live map the
        // update could change.
        Map<String, Folio> before = _libraryModel.getFolios().clone();
        final List<Object> changes = new ArrayList<Object>();
        // Collects every property change any folio signals; a second update that touched a folio
        // would leave this list non-empty.
        Signal.Handler<List<PropertyChange<Folio>>> recorder = new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> folioChanges) {
                changes.addAll(folioChanges);
            }
        };
        for (Folio folio : before.values()) {
            folio.getChangedSignal().add(recorder);
        }

        LibraryUpdate update = run(_libraryModel.update());

        assertEquals(OperationState.COMPLETED, update.getState());
        assertEquals(before.keySet(), _libraryModel.getFolios().keySet());
        for (Map.Entry<String, Folio> entry : before.entrySet()) {
            // assertSame, not assertEquals: the update must keep the very same Folio instances
            // rather than load new copies.
            assertSame(entry.getValue(), _libraryModel.getFolios().get(entry.getKey()));
        }
        assertEquals(new ArrayList<Object>(), changes);
    }

    @Test
    public void updateWithTheServerDownFailsWithTheDistributionMessage() throws Exception {
        // The distribution server is taken to be on a local port nothing listens on.
        int unused;
        // Binding to port 0 gets a free port from the system; closing the socket right away leaves
        // nothing listening there, so connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            unused = socket.getLocalPort();
        }
        // Reaches the model's private settings map by reflection and points both fulfillment
        // endpoints at the dead port, so the update has no reachable endpoint.
        Map<String, Object> settings = ReflectionHelpers.getField(ReflectionHelpers.getField(_libraryModel, "_settingsService"), "_settings");
        settings.put("Endpoints/FulfillmentEdge", "http://localhost:" + unused + "/fulfillment");
        settings.put("Endpoints/FulfillmentOrigin", "http://localhost:" + unused + "/fulfillment");

        LibraryUpdate update = run(_libraryModel.update());

        assertEquals(OperationState.FAILED, update.getState());
        assertTrue(update.getThrowable() instanceof DistributionException);
        // The user-facing text must be the distribution error resource, not a raw connection
        // message.
        assertEquals(MainApplication.getResourceString(R.string.error_distribution),
                ((DistributionException) update.getThrowable()).getUserFacingErrorMessage());
        // A failed update adds no folios to the model.
        assertTrue(_libraryModel.getFolios().isEmpty());
    }

    @Test
    public void folioInfoAddsTheFolioOfOneProduct() throws Exception {
        // Asks for one product by its product id without any library update first.
        GetFolioInfo info = new GetFolioInfo(_libraryModel, "com.ixvevo.sample.paid");
        _graph.inject(info);
        info.postConstruct();
        info.start(_executor);
        // start only launches the operation; run() here is the test's wait helper.
        run(info);

        assertEquals(OperationState.COMPLETED, info.getState());
        // The product id ending in paid resolves to the folio whose id is paid.
        assertEquals("paid", info.getFolio().getId());
        assertEquals("$1.99", info.getFolio().getPrice());
        // Exactly one folio is added, and the model keeps the same instance the operation returns.
        assertEquals(1, _libraryModel.getFolios().size());
        assertSame(info.getFolio(), _libraryModel.getFolios().get("paid"));
    }

    @Test
    public void coverPreviewIsLoadedIntoTheImageCache() throws Exception {
        run(_libraryModel.update());
        // Needs the update first, because the preview is loaded for a folio the model already
        // holds.
        LoadPreview load = new LoadPreview(_libraryModel.getFolios().get("paid"), Orientation.LANDSCAPE, 0, 0);
        _graph.inject(load);
        load.postConstruct();
        load.start(_executor);
        run(load);

        assertEquals(OperationState.COMPLETED, load.getState());
        // A preview file that exists but is empty would fail here, as would a missing one, since
        // length() is 0 in both cases.
        assertTrue(new File(load.getPreviewImagePath()).length() > 0);
    }

    /** Waits until the operation is done and its owner has taken it back. */
    private <T extends Operation<?>> T run(T operation) throws InterruptedException {
        // Fails clearly if an operation factory returned null instead of spinning until the
        // deadline.
        assertNotNull(operation);
        long deadline = System.currentTimeMillis() + 60000;
        // isDone alone is not enough: the loop also waits until the model no longer names the
        // operation as current, so the test's checks see the model after it has taken the
        // operation back.
        while (!operation.isDone() || _libraryModel.getCurrentStateChangingOperation() == operation) {
            assertTrue(operation + " timed out", System.currentTimeMillis() < deadline);
            // Main-thread callbacks (e.g. a bound billing service) run only while the test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return operation;
    }

    /**
     * A later folio with the same product id replaces an earlier one, so the map's size counts
     * distinct product ids.
     */
    private static Map<String, Folio> foliosByProduct(Iterable<Folio> folios) {
        Map<String, Folio> byProduct = new HashMap<String, Folio>();
        for (Folio folio : folios) {
            byProduct.put(folio.getProductId(), folio);
        }
        return byProduct;
    }

    private static String day(Folio folio) {
        // A new SimpleDateFormat per call, because the class is not thread-safe; UTC keeps the day
        // fixed whatever the default zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(folio.getDate());
    }
}
