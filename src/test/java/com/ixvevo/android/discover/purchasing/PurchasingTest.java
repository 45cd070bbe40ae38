/*
 * Runs buying, subscribing and receipt restoring end to end against the stub server and in-process
 * billing services. setUp mounts storage, starts and resets the server, and binds an
 * InAppBillingService instance as the billing service. It also takes LibraryModel from the
 * application graph and records every operation that becomes its currentStateChangingOperation.
 * Tests start operations on the BackgroundExecutor and poll them with waitFor, which idles the
 * main looper between checks. waitForLibrary waits until an operation is done and no longer
 * current, next takes recorded operations in start order, and receiptsAtTheServer reads back over
 * HTTP what the server was sent.
 */
package com.ixvevo.android.discover.purchasing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.BuyActivity;
import com.android.vending.billing.InAppBillingService;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.NativeLibraryFragment;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.FolioDownload;
import com.ixvevo.android.discover.library.operation.FolioPurchase;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.operation.Subscribe;
import com.ixvevo.android.discover.library.operation.exceptions.PurchasingException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import dagger.ObjectGraph;

/**
 * Buying, subscribing and restoring against the billing stand-ins in stubs/java and the entitlement
 * stand-in in stubs/server.py.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchasingTest {

    /**
     * Product ids matched against each folio's getProductId and sent to the server's entitle
     * control.
     */
    private static final String PAID = "com.ixvevo.sample.paid";
    private static final String SUBSCRIPTION = "com.ixvevo.sample.subscription";

    private Application _application;
    private ObjectGraph _graph;
    private LibraryModel _libraryModel;
    private InAppBillingService _googlePlay;
    /**
     * Filled by the signal handler and drained by next on the test thread, so both sides lock on
     * this list.
     */
    private final List<Operation<?>> _stateChangingOperations = new ArrayList<Operation<?>>();
    // Held here because signals keep their handlers weakly.
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _operationRecorder = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // Only non-null new values are kept; a change to no current operation carries
                // nothing for next to return.
                if (change.getPropertyName().equals("currentStateChangingOperation") && change.getNewValue() != null) {
                    synchronized (_stateChangingOperations) {
                        _stateChangingOperations.add((Operation<?>) change.getNewValue());
                    }
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        TestApplicationState.mountStorage();
        StubServer.start();
        // Clears the server's test state so that receiptsAtTheServer reports only what this test
        // sent.
        StubServer.control("/_test/reset");
        _application = RuntimeEnvironment.getApplication();
        _googlePlay = new InAppBillingService(_application);
        // Binding an intent with the billing action and package now connects to _googlePlay, so
        // the app talks to this instance and the test can record purchases on it.
        shadowOf(_application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), _googlePlay);
        _graph = MainApplication.getApplication().getApplicationGraph();
        _libraryModel = _graph.get(LibraryModel.class);
        _libraryModel.getChangedSignal().add(_operationRecorder);
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void libraryUpdateTakesThePaidFoliosPriceFromTheStore() throws Exception {
        runUpdate();

        Folio paid = folio(PAID);
        // The distribution server lists $1.99; the store sells it for $2.99.
        assertEquals("$2.99", paid.getPrice());
        // Micros are the price times 1,000,000: 2.99 gives 2990000.
        assertEquals("2990000", paid.getPriceAmountMicros());
        assertEquals("USD", paid.getPriceCurrencyCode());
        assertEquals("One paid issue of the sample magazine.", paid.getStoreDescription());
    }

    @Test
    public void buyingWithoutPayingEndsAsCancelledAndTheFolioStaysLocked() throws Exception {
        LibraryActivity activity = startLibrary();
        Folio paid = folio(PAID);

        // No purchase was recorded on _googlePlay, so the purchase screen answers without one and
        // the operation fails.
        FolioPurchase purchase = buy(activity, paid);

        assertEquals(OperationState.FAILED, purchase.getState());
        assertTrue(purchase.getThrowable() instanceof PurchasingException);
        assertEquals("Response: ERROR (Code PURCHASING_EXCEPTION)", purchase.getThrowable().getMessage());
        // After the failure the folio can still be bought, and nothing was posted to the server.
        assertTrue(paid.canPurchase());
        assertEquals(0, receiptsAtTheServer().length());
    }

    @Test
    public void paidPurchaseRegistersTheReceiptAndTheFolioDownloads() throws Exception {
        LibraryActivity activity = startLibrary();
        Folio paid = folio(PAID);
        // Both sides are primed: the billing service holds a purchase to report, and the server is
        // told to entitle the product when its receipt arrives.
        _googlePlay.recordPurchase(PAID);
        StubServer.control("/_test/entitle?productId=" + PAID);

        FolioPurchase purchase = buy(activity, paid);

        // The throwable is the assertion message, so a failure shows why the operation did not
        // complete.
        assertEquals(String.valueOf(purchase.getThrowable()), OperationState.COMPLETED, purchase.getState());
        assertEquals("receipt", paid.getEntitlementType());
        JSONObject registered = receiptsAtTheServer().getJSONObject(0);
        assertEquals(paid.getId(), registered.getJSONArray("ids").getString(0));
        assertTrue(registered.getString("receipt").contains(PAID));

        // A download that completes after the purchase shows that the new entitlement is honoured.
        final FolioDownload download = _graph.get(OperationFactory.class).createFolioDownload(paid);
        download.start(_graph.get(BackgroundExecutor.class));
        waitFor("download", download::isDone);
        assertEquals(String.valueOf(download.getThrowable()), OperationState.COMPLETED, download.getState());
    }

    @Test
    public void subscribingRegistersTheSubscriptionReceipt() throws Exception {
        // The subscription is sold through Amazon's store.
        Map<String, Object> settings = ReflectionHelpers.getField(ReflectionHelpers.getField(_libraryModel, "_settingsService"), "_settings");
        settings.put("Marketplace", "Amazon");
        settings.put("Marketplace/Amazon/DefaultSubscription", SUBSCRIPTION);
        LibraryActivity activity = startLibrary();
        assertFalse(_libraryModel.isCurrentlySubscribed());
        // The purchase is recorded with the other marketplace's PurchasingManager, not on
        // _googlePlay.
        PurchasingManager.recordPurchase(_application, SUBSCRIPTION);
        StubServer.control("/_test/entitle?productId=" + SUBSCRIPTION + "&source=subscription");

        ((NativeLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag")).showSubscription();

        // showSubscription starts a Subscribe operation, which the recorder caught when it became
        // current.
        final Subscribe subscribe = next(Subscribe.class);
        waitFor("subscribe", subscribe::isDone);
        assertEquals(String.valueOf(subscribe.getThrowable()), OperationState.COMPLETED, subscribe.getState());
        assertTrue(_libraryModel.isCurrentlySubscribed());
        // A subscription receipt is registered with an empty ids array instead of a folio id.
        assertEquals(0, receiptsAtTheServer().getJSONObject(0).getJSONArray("ids").length());
        // The library updates after a subscription; let it finish.
        waitForLibrary(next(LibraryUpdate.class));
    }

    @Test
    public void libraryUpdateRegistersTheOwnedReceipts() throws Exception {
        // No purchase flow runs here; the update alone must find the owned purchase and register
        // it.
        _googlePlay.recordPurchase(PAID);
        StubServer.control("/_test/entitle?productId=" + PAID);

        runUpdate();

        JSONObject registered = receiptsAtTheServer().getJSONObject(0);
        assertEquals(folio(PAID).getId(), registered.getJSONArray("ids").getString(0));
        assertTrue(registered.getString("receipt").contains(PAID));
        // Once the receipt is registered the folio is entitled, so it can no longer be bought.
        assertFalse(folio(PAID).canPurchase());
    }

    @Test
    public void billingResponseCodesMapToResponses() {
        PurchasingService.Response[] expected = {
            PurchasingService.Response.OK,                  // 0 OK
            PurchasingService.Response.ERROR,               // 1 USER_CANCELED
            PurchasingService.Response.ERROR,               // 2 SERVICE_UNAVAILABLE
            PurchasingService.Response.BILLING_UNAVAILABLE, // 3 BILLING_UNAVAILABLE
            PurchasingService.Response.ITEM_UNAVAILABLE,    // 4 ITEM_UNAVAILABLE
            PurchasingService.Response.ERROR,               // 5 DEVELOPER_ERROR
            PurchasingService.Response.ERROR,               // 6 ERROR
            PurchasingService.Response.ITEM_ALREADY_OWNED,  // 7 ITEM_ALREADY_OWNED
            PurchasingService.Response.ERROR                // 8 ITEM_NOT_OWNED
        };
        // Each code from 0 to 8 must map to the response at the same index of expected.
        for (int code = 0; code < expected.length; code++) {
            assertEquals("code " + code, expected[code], GooglePurchasingService.toResponse(code));
        }
    }

    /** Loads the library, then shows it as the app does, and waits for the update the screen starts. */
    private LibraryActivity startLibrary() throws InterruptedException {
        // The update runs first so folios exist; building the activity then starts another
        // operation, which is current by the time waitForLibrary reads it.
        runUpdate();
        LibraryActivity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitForLibrary(_libraryModel.getCurrentStateChangingOperation());
        return activity;
    }

    /** Buys the folio as the library's purchase transaction does; the stand-in's purchase screen answers. */
    private FolioPurchase buy(LibraryActivity activity, final Folio folio) throws Exception {
        // The activity is passed so the purchase can launch the purchase screen from it.
        final FolioPurchase purchase = _graph.get(OperationFactory.class).createFolioPurchase(folio, activity);
        purchase.start(_graph.get(BackgroundExecutor.class));

        final ShadowActivity library = shadowOf(activity);
        // The purchase screen is launched through an intent sender for a result; Robolectric
        // records that request instead of starting anything.
        waitFor("purchase screen", () -> library.getLastIntentSenderRequest() != null);
        ShadowActivity.IntentSenderRequest request = library.getLastIntentSenderRequest();
        // The saved intent is unwrapped from the pending intent so the purchase screen can be
        // built with the same extras.
        Intent screenIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // Only create() runs; the result code and intent are read back right after it.
        BuyActivity screen = Robolectric.buildActivity(BuyActivity.class, screenIntent).create().get();
        library.callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());

        // isDone alone is not enough: the wait continues until the folio has also dropped this
        // purchase as its current operation.
        waitFor("purchase", () -> purchase.isDone() && folio.getCurrentStateChangingOperation() != purchase);
        return purchase;
    }

    private void runUpdate() throws InterruptedException {
        // update() must return an operation; null would mean no update was started.
        LibraryUpdate update = _libraryModel.update();
        assertNotNull(update);
        waitForLibrary(update);
        assertEquals(String.valueOf(update.getThrowable()), OperationState.COMPLETED, update.getState());
    }

    private void waitForLibrary(final Operation<?> operation) throws InterruptedException {
        // A null operation counts as finished, which covers the case where no operation is current
        // when startLibrary asks for one.
        waitFor("library operation " + operation, () -> operation == null || (operation.isDone() && _libraryModel.getCurrentStateChangingOperation() != operation));
    }

    /** The first library operation of the type that started since the last one taken. */
    private <T extends Operation<?>> T next(final Class<T> type) throws InterruptedException {
        // Holds at most one match; the supplier drains recorded operations until one of the type
        // turns up and discards the others before it, so later calls see only later operations.
        final List<T> found = new ArrayList<T>();
        waitFor(type.getSimpleName(), new BooleanSupplier() {
            @Override
            public boolean getAsBoolean() {
                synchronized (_stateChangingOperations) {
                    while (!_stateChangingOperations.isEmpty() && found.isEmpty()) {
                        Operation<?> operation = _stateChangingOperations.remove(0);
                        if (type.isInstance(operation)) {
                            found.add(type.cast(operation));
                        }
                    }
                }
                return !found.isEmpty();
            }
        });
        return found.get(0);
    }

    private Folio folio(String productId) {
        // Returns the first folio with that product id, or fails the test when none has it.
        for (Folio folio : _libraryModel.getFolios().values()) {
            if (productId.equals(folio.getProductId())) {
                return folio;
            }
        }
        throw new AssertionError("no folio " + productId);
    }

    /** The receipts the entitlement stand-in was sent: {ids: [folio id] or [], receipt}. */
    private static JSONArray receiptsAtTheServer() throws Exception {
        // Reads the receipt log over loopback on StubServer.PORT.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + StubServer.PORT + "/_test/receipts").openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** Main-thread work (service connections, store answers, the purchase screen) runs only while the test idles it. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Sixty-second deadline, after which the assertion fails with what and timed out.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue(what + " timed out", System.currentTimeMillis() < deadline);
            // Runs the tasks queued on the main looper, then sleeps briefly to give background
            // threads time before the next check.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
