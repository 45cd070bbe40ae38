/*
 * Drives sign-in and sign-out through the library screen against StubServer. Before each test the
 * server is reset and the account is granted the paid product. A signal handler then records every
 * operation the LibraryModel reports as its currentStateChangingOperation. Tests read that record
 * in order with next(), then wait with waitForDone until an operation has finished and the model
 * has let it go. Every wait goes through waitFor, which keeps idling the main looper because
 * Robolectric runs main-thread work only then. The tests click the menu and fill the dialog, then
 * check the model's sign-in state, the menu title and the paid folio's entitlement.
 */
package com.ixvevo.android.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.library.operation.SignOut;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Signing in and out from the library screen against the sign-in and entitlement stand-in in
 * stubs/server.py (its one account is in stubs/accounts.json).
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

    private static final String USER = "reader@example.com";
    private static final String PASSWORD = "sample-reader";
    /**
     * Product id of the issue that setUp grants the account and folio() looks up.
     */
    private static final String PAID = "com.ixvevo.sample.paid";

    private LibraryModel _libraryModel;
    private LibraryActivity _activity;
    /**
     * Queue of recorded operations, oldest first. The handler appends to it and next() removes
     * from its head, both while holding the list's own lock.
     */
    private final List<Operation<?>> _operations = new ArrayList<Operation<?>>();
    // Held here because signals keep their handlers weakly.
    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _operationRecorder = new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<LibraryModel>> changes) {
            for (PropertyChange<LibraryModel> change : changes) {
                // A batch can carry several properties. Only non-null new values are kept, so an
                // operation's end, when the property returns to null, records nothing.
                if (change.getPropertyName().equals("currentStateChangingOperation") && change.getNewValue() != null) {
                    // This lock pairs with the one in next(), whichever thread dispatches the
                    // signal.
                    synchronized (_operations) {
                        _operations.add((Operation<?>) change.getNewValue());
                    }
                }
            }
        }
    };

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Brings the server back to its starting state, so a ticket expired or an entitlement
        // granted by an earlier test does not carry over.
        StubServer.control("/_test/reset");
        // The account owns the paid issue.
        StubServer.control("/_test/entitle?productId=" + PAID + "&source=integrator");
        _libraryModel = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
        // Added before any operation starts, so even the first library update is recorded.
        _libraryModel.getChangedSignal().add(_operationRecorder);
    }

    @After
    public void tearDown() throws Exception {
        // Runs after every test, failed ones included.
        TestApplicationState.reset();
    }

    @Test
    public void signingInFromTheMenuClosesTheDialogAndUpdatesTheLibrary() throws Exception {
        startLibrary();
        // The sign-in menu item toggles its title, and it reads "Sign in" while signed out.
        assertEquals("Sign in", signInItemTitle());

        final Dialog dialog = signInWith(USER, PASSWORD);

        // The dialog closing is the sign-in's visible success, so the wait is on it rather than on
        // an operation.
        waitFor("dialog closed", () -> !dialog.isShowing());
        assertTrue(_libraryModel.isSignedIn());
        assertEquals("Sign out", signInItemTitle());
        // The sign-in has already run; taking it moves the queue past it, so the next call returns
        // the update that follows it.
        next(SignIn.class);
        waitForDone(next(LibraryUpdate.class));
        assertEquals("integrator", folio(PAID).getEntitlementType());
    }

    @Test
    public void wrongPasswordShowsTheInvalidCredentialsMessage() throws Exception {
        startLibrary();

        Dialog dialog = signInWith(USER, "not-the-password");

        // The message is read only after the SignIn operation has finished. The poll below then
        // allows for a posted UI step to set the text.
        waitForDone(next(SignIn.class));
        waitFor("message", () -> errorText(dialog).length() > 0);
        assertEquals(_activity.getString(R.string.AuthenticationActivity_InvalidCredentials), errorText(dialog));
        assertTrue(dialog.isShowing());
        assertFalse(_libraryModel.isSignedIn());
    }

    @Test
    public void emptyUserNameOrPasswordShowsTheFieldsErrorWithoutSigningIn() throws Exception {
        startLibrary();

        Dialog dialog = signInWith("", PASSWORD);
        // Validation fails on the click itself and starts no operation, so the message is checked
        // without waiting.
        assertEquals(_activity.getString(R.string.AuthenticationActivity_BlankUsername), errorText(dialog));

        ((EditText) dialog.findViewById(R.id.AuthenticationActivity_UsernameText)).setText(USER);
        ((EditText) dialog.findViewById(R.id.AuthenticationActivity_PasswordText)).setText("");
        dialog.findViewById(R.id.AuthenticationActivity_SignInButton).performClick();

        assertEquals(_activity.getString(R.string.AuthenticationActivity_BlankPassword), errorText(dialog));
        // Nothing runs, and no recorded operation is a SignIn. Entries left in the queue from
        // startLibrary are allowed, as long as none is a SignIn.
        assertNull(_libraryModel.getCurrentStateChangingOperation());
        for (Operation<?> operation : _operations) {
            assertFalse(operation instanceof SignIn);
        }
    }

    @Test
    public void signingOutTurnsTheMenuBackAndTheAccountsIssueLocks() throws Exception {
        startLibrary();
        signInAndUpdate();
        // Entitled through the account, the paid issue cannot be bought.
        assertFalse(folio(PAID).canPurchase());

        // The same item signs out while signed in.
        shadowOf(_activity).clickMenuItem(R.id.library_menu_sign_in);

        waitForDone(next(SignOut.class));
        assertFalse(_libraryModel.isSignedIn());
        assertEquals("Sign in", signInItemTitle());
        // Signing out clears the account's entitlement, so the issue becomes purchasable again.
        assertEquals("", folio(PAID).getEntitlementType());
        assertTrue(folio(PAID).canPurchase());
    }

    @Test
    public void aTicketTheServerCallsExpiredSignsOutAndAsksToSignInAgain() throws Exception {
        startLibrary();
        signInAndUpdate();
        // The private field is read by name, so renaming _authenticationProvider in LibraryModel
        // breaks this test.
        EntitlementService entitlementService = ReflectionHelpers.getField(_libraryModel, "_authenticationProvider");
        StubServer.control("/_test/expire?ticket=" + entitlementService.getTicket());

        // No state-changing operation may be running when update() is called.
        waitFor("idle library", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        // This update is expected to meet the expired ticket and be followed by a SignOut.
        waitForDone(_libraryModel.update());

        waitForDone(next(SignOut.class));
        assertFalse(_libraryModel.isSignedIn());
        assertEquals("Sign in", signInItemTitle());
        // The alert appears through main-thread work, so it is polled for.
        waitFor("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(_activity.getString(R.string.error_invalid_ticket),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aFailedReregistrationKeepsTheTicket() throws Exception {
        EntitlementService entitlementService = ReflectionHelpers.getField(_libraryModel, "_authenticationProvider");
        String ticket = entitlementService.getTicket();
        Map<String, Object> settings = ReflectionHelpers.getField(ReflectionHelpers.getField(_libraryModel, "_settingsService"), "_settings");
        // This writes straight into the live settings map, so the change lasts only for this
        // application instance, which tearDown resets. The path points at a service the server
        // does not provide, so reregistration cannot succeed.
        settings.put("Endpoints/EntitlementOrigin", "http://localhost:" + StubServer.PORT + "/no-such-service");

        entitlementService.queueReregisterDevice();

        assertEquals(ticket, entitlementService.getTicket());
    }

    @Test
    public void theLibraryInfoViewsSignInLinkOpensTheSignInDialog() throws Exception {
        // The info view belongs to the library without a publisher account.
        Map<String, Object> settings = ReflectionHelpers.getField(ReflectionHelpers.getField(_libraryModel, "_settingsService"), "_settings");
        // Removed before the activity is built, so the activity shows the info view that carries
        // the sign-in link.
        settings.remove("AccountId");
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitFor("idle library", () -> _libraryModel.getCurrentStateChangingOperation() == null);
        TextView link = (TextView) _activity.findViewById(R.id.SignInTextView);
        Spanned text = (Spanned) link.getText();

        // Calls the first clickable span directly, as a tap on the link would. A text without
        // spans throws ArrayIndexOutOfBoundsException.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(link);

        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.AuthenticationActivity_SignInButton));
    }

    /** Loads the library first (a phone network is metered: the screen would ask before a first load), then shows it as the app does. */
    private void startLibrary() throws InterruptedException {
        // The first update is started from the model and taken from the queue. Building the
        // activity then starts another update, which is the one waited for.
        waitForDone(_libraryModel.update());
        next(LibraryUpdate.class);
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitForDone(next(LibraryUpdate.class));
    }

    /** Chooses Sign in in the library menu, fills the dialog's fields and presses its button. */
    private Dialog signInWith(String user, String password) {
        // Nothing here waits; each caller waits for the operation or dialog change it needs.
        shadowOf(_activity).clickMenuItem(R.id.library_menu_sign_in);
        Dialog dialog = ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.AuthenticationActivity_UsernameText)).setText(user);
        ((EditText) dialog.findViewById(R.id.AuthenticationActivity_PasswordText)).setText(password);
        dialog.findViewById(R.id.AuthenticationActivity_SignInButton).performClick();
        return dialog;
    }

    /** Signs in as the dialog does through the library and waits for the update that follows. */
    private void signInAndUpdate() throws InterruptedException {
        ((NativeLibraryFragment) _activity.getFragmentManager().findFragmentByTag("libraryFragmentTag")).signIn(USER, PASSWORD);
        waitForDone(next(SignIn.class));
        waitForDone(next(LibraryUpdate.class));
        assertTrue(_libraryModel.isSignedIn());
    }

    private String signInItemTitle() {
        // Pending main-thread work runs first. The title is then re-prepared explicitly so it
        // reflects the current sign-in state.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = shadowOf(_activity).getOptionsMenu();
        _activity.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.library_menu_sign_in).getTitle().toString();
    }

    private static String errorText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.AuthenticationActivity_ErrorMessage)).getText().toString();
    }

    private Folio folio(String productId) {
        // Searches the model's folios in order. A missing product fails the test with its id
        // instead of returning null.
        for (Folio folio : _libraryModel.getFolios().values()) {
            if (productId.equals(folio.getProductId())) {
                return folio;
            }
        }
        throw new AssertionError("no folio " + productId);
    }

    /** The first library operation of the type that started since the last one taken. */
    private <T extends Operation<?>> T next(final Class<T> type) throws InterruptedException {
        // The lambda cannot assign a local variable, so the match is passed out through this list.
        final List<T> found = new ArrayList<T>();
        waitFor(type.getSimpleName(), () -> {
            synchronized (_operations) {
                // Entries are taken from the head, and non-matching ones are dropped, until the
                // first match. For example, [LibraryUpdate, SignIn, LibraryUpdate] with SignIn
                // drops the first entry, returns the second and leaves the last.
                while (!_operations.isEmpty() && found.isEmpty()) {
                    Operation<?> operation = _operations.remove(0);
                    if (type.isInstance(operation)) {
                        found.add(type.cast(operation));
                    }
                }
            }
            return !found.isEmpty();
        });
        return found.get(0);
    }

    private void waitForDone(final Operation<?> operation) throws InterruptedException {
        assertNotNull(operation);
        // isDone alone is not enough; the model must also no longer hold the operation as current
        // before the next step starts.
        waitFor(String.valueOf(operation), () -> operation.isDone() && _libraryModel.getCurrentStateChangingOperation() != operation);
    }

    /** Main-thread work (dialogs, menu, signal handlers posted to the UI) runs only while the test idles it. */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // Any wait fails after 60 seconds with the label given.
        long deadline = System.currentTimeMillis() + 60000;
        // The condition is tested before any idling, so a condition that is already true returns
        // at once.
        while (!condition.getAsBoolean()) {
            assertTrue(what + " timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            // The real sleep lets background threads progress between passes over the main looper.
            Thread.sleep(20);
        }
    }
}
