/*
 * Root library activity that chooses between an HTML-based and a native library fragment according
 * to whether the HTML library assets are available, and routes sign-in requests. onCreate installs
 * the chosen fragment under a fixed tag; signIn later looks up that same tag to decide whether the
 * fragment or the library model handles the request. When no sign-in operation can start, signIn
 * schedules itself to retry once the current state-changing operation is removed.
 */
package com.ixvevo.android.discover;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.ixvevo.android.discover.auth.AuthProgressDialogFactory;
import com.ixvevo.android.discover.auth.AuthenticationFragment;
import com.ixvevo.android.discover.auth.AuthenticationHandlerFactory;
import com.ixvevo.android.discover.auth.ISignInHandler;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.purchasing.PurchasingActivity;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;

import javax.inject.Inject;

public class LibraryActivity extends PurchasingActivity implements ISignInHandler {

    @Inject
    AssetUtils _assetUtils;

    @Inject
    AuthProgressDialogFactory _authProgressDialogFactory;

    @Inject
    AuthenticationHandlerFactory _authenticationHandlerFactory;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    LibraryModel _libraryModel;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    SettingsService _settingsService;

    /**
     * Constructor
     */
    public LibraryActivity() {
        // Fields are injected from the application graph at construction, so they are ready before
        // onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Proceeds only if this is the task root or the intent lacks FLAG_ACTIVITY_NEW_TASK; for
        // example, a launch with that flag into a task that already has another root activity is
        // logged and finished.
        if (isTaskRoot() || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != Intent.FLAG_ACTIVITY_NEW_TASK) {
            _deviceUtils.setOrientationFromManifestLock(this);

            super.setContentView(2130903043);

            FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

            final String LIBRARY_FRAGMENT_TAG = "libraryFragmentTag";
            // A fragment already in the manager under this tag, as after recreation, is reused
            // rather than rebuilt.
            Fragment fragment = getFragmentManager().findFragmentByTag(LIBRARY_FRAGMENT_TAG);

            if (fragment == null) {

                if (isHTMLLibraryEnabled()) {
                    fragment = new HtmlLibraryFragment();
                } else {
                    fragment = new NativeLibraryFragment();
                }
            }

            fragmentTransaction.replace(2131099663, fragment, LIBRARY_FRAGMENT_TAG);
            fragmentTransaction.commit();
        } else {
            DpsLog.w(DpsLogCategory.ACTIVITY, "FolioActivity should only launch as the root activity. Finishing.");
            finish();
        }
    }

    public void showAuthentication() {

        // The tag check keeps a second call from showing a duplicate dialog; executing pending
        // transactions makes the new fragment findable by tag at once, so a call right after sees
        // it.
        if (getFragmentManager().findFragmentByTag("authDialog") == null) {
            new AuthenticationFragment().show(getFragmentManager(), "authDialog");
            getFragmentManager().executePendingTransactions();
        }

    }

    /**
     * Native alerts are suppressed whenever the HTML library is in use.
     */
    public boolean shouldDisableNativeAlert() {
        return isHTMLLibraryEnabled();
    }

    private boolean isHTMLLibraryEnabled() {
        return _assetUtils.isHtmlLibraryAvailable();
    }

    @Override
    public SignIn signIn(final String username, final String password) {

        Fragment fragment = getFragmentManager().findFragmentByTag("libraryFragmentTag");

        SignIn operation = null;
        if (fragment instanceof ISignInHandler) {
            operation = ((ISignInHandler) fragment).signIn(username, password);
        } else {
            operation = _libraryModel.signIn(username, password);
        }

        // The null operation is still returned to the caller; the retry runs once, when the
        // current operation's removed signal fires, and its result is discarded.
        if (operation == null) {
            // Current operation preventing sign in. Wait for it to complete, then try manual sign in again
            _libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
                @Override
                public void onDispatch(Object slotData) {
                    LibraryActivity.this.signIn(username, password);
                }
            });
        }

        return operation;
    }
}
