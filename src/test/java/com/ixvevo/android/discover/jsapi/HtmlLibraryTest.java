/*
 * Robolectric tests that build a LibraryActivity on a small HTML page added to the app's assets,
 * then act as that page through BridgePage. Each setUp resets the stub server, adds the page,
 * mounts storage, builds the activity and opens the bridge as API "Library" with id "lib". It then
 * runs one LibraryUpdateTransaction and waits until the app reports it removed, so every test
 * starts with the folio list already sent. Tests check either what the app pushed back through the
 * recorded javascript: URLs or the next activity it started, and tearDown resets the shared
 * application state.
 */
package com.ixvevo.android.discover.jsapi;

import static com.ixvevo.android.discover.content.ReaderTestSupport.findView;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.net.Uri;

import com.ixvevo.android.discover.HtmlLibraryFragment;
import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.WebViewActivity;
import com.ixvevo.android.discover.library.HtmlLibraryView;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.settings.SettingsActivity;
import com.ixvevo.android.discover.model.Folio;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The HTML library: a page in assets/library drives the app through the library services of the JS bridge. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgePage.RecordingWebView.class)
public class HtmlLibraryTest {

    /**
     * Holds the zip that addLibraryPage loads as an extra asset package. JUnit deletes it after
     * each test.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Read from the transactionManager service inside the bridge, so the tests compare what the
     * page was told against the app's own folio data.
     */
    private LibraryModel _libraryModel;
    private LibraryActivity _activity;
    private BridgePage _page;

    @Before
    public void setUp() throws Exception {
        StubServer.start();
        // Asks the stub server to reset through its control path, so each test starts from the
        // same served library.
        StubServer.control("/_test/reset");
        // Added before the activity is built, so the page is already in the assets when the
        // activity's setup runs.
        addLibraryPage();
        TestApplicationState.mountStorage();
        _activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        // Fails early and clearly if the activity picked another library fragment, before findView
        // searches for an HtmlLibraryView.
        assertTrue(_activity.getFragmentManager().findFragmentByTag("libraryFragmentTag") instanceof HtmlLibraryFragment);
        _page = new BridgePage(findView(_activity, HtmlLibraryView.class), "Library", "lib");
        // Reads the mediator's _services map directly; the cast expects the transactionManager
        // entry to be a TransactionApi.
        _libraryModel = ((TransactionApi) _page.bridge()._services.get("transactionManager"))._libraryModel;

        // The page asks for the folio list as a library page does on load.
        _page.add("transactionManager._allTransactions", new JSONObject().put("type", "LibraryUpdateTransaction").put("id", "lib-0"));
        // The id passed to add is the key used here, so "lib-0" must match in both actions.
        _page.call("transactionManager._allTransactions['lib-0']", new JSONObject().put("method", "start"));
        // Waiting here means the folio map updates are recorded before any test reads them.
        waitUntil("the library update is over", () -> removed("lib-0"));
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void pageReceivesTheFolioList() throws Exception {
        // The _initialize input carries an empty folioMap. The folios arrive afterwards, in the
        // "add" array of the first update on libraryService.folioMap.
        assertEquals(0, _page.initialized("libraryService").getJSONObject("update").getJSONArray("folioMap").length());
        JSONArray folioMap = _page.updates("libraryService.folioMap").get(0).getJSONArray("add");

        // Indexing by id lets the set of sent ids be compared with the model's keys whatever their
        // order.
        Map<String, JSONObject> byId = new HashMap<String, JSONObject>();
        for (int i = 0; i < folioMap.length(); i++) {
            byId.put(folioMap.getJSONObject(i).getString("id"), folioMap.getJSONObject(i));
        }
        assertEquals(_libraryModel.getFolios().keySet(), byId.keySet());
        JSONObject free = byId.get("free");
        assertEquals("Free Issue", free.getString("folioNumber"));
        assertEquals("com.ixvevo.sample.free", free.getString("productId"));
        assertEquals(200, free.getInt("state"));
    }

    @Test
    public void pageDownloadsAFolioThroughTheTransactionManager() throws Exception {
        // Taken before the download, so the same Folio object can be checked for isInstalled once
        // the transaction is over.
        final Folio free = _libraryModel.getFolios().get("free");
        _page.add("transactionManager._allTransactions", new JSONObject().put("type", "DownloadTransaction").put("id", "lib-1").put("folio", "free"));
        _page.call("transactionManager._allTransactions['lib-1']", new JSONObject().put("method", "start"));
        waitUntil("the download is over", () -> removed("lib-1"));

        assertTrue(free.isInstalled());
        // Keeps only the last update on the transaction's path, the state it was in when it ended.
        JSONObject last = null;
        for (JSONObject update : _page.updates("transactionManager._allTransactions['lib-1']")) {
            last = update.getJSONObject("update");
        }
        assertEquals(400, last.getInt("state"));
        // The OR keeps the flag true once any update on the folio's entry carried state 1000,
        // whatever later updates carry.
        boolean installedSent = false;
        for (JSONObject update : _page.updates("libraryService.folioMap['free']")) {
            installedSent |= update.getJSONObject("update").optInt("state") == 1000;
        }
        assertTrue(installedSent);
    }

    @Test
    public void pageOpensTheSettings() throws Exception {
        _page.call("settingsService", new JSONObject().put("method", "displaySettingsDialog"));

        Intent intent = shadowOf(_activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void pageOpensALinkInTheAppAndOutside() throws Exception {
        // "open" starts the app's own WebViewActivity and passes the URL as the "url" extra.
        _page.call("dialogService", new JSONObject().put("method", "open").put("url", "https://example.com/in"));

        Intent inApp = shadowOf(_activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("https://example.com/in", inApp.getStringExtra("url"));

        // Registers a browser for a view intent of the outside URL in the shadow package manager,
        // so that intent resolves to an activity.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/out"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(_activity.getPackageManager()).addResolveInfoForIntent(view, browser);
        _page.call("dialogService", new JSONObject().put("method", "openExternal").put("url", "https://example.com/out"));

        // Each getNextStartedActivity call takes the next recorded intent, so this is the one
        // started by openExternal.
        Intent outside = shadowOf(_activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/out", outside.getDataString());
    }

    /** Whether the app has told the page that the transaction is over. */
    private boolean removed(String id) throws Exception {
        // Scans every update on the transaction list for one whose "remove" field names the id. It
        // stays false until such an update is recorded, which is what waitUntil polls for.
        for (JSONObject update : _page.updates("transactionManager._allTransactions")) {
            if (id.equals(update.optString("remove"))) {
                return true;
            }
        }
        return false;
    }

    /** Puts a small library page where the app looks for it: assets/library/index.html. */
    private void addLibraryPage() throws Exception {
        // Builds a zip laid out like an APK whose only entry is the page. The page's script calls
        // out with an empty array.
        File apk = _folder.newFile("library.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/library/index.html"));
            zip.write("<html><body><script>window._adobedps_native_bridge.out('[]')</script></body></html>".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        // Copies the current packages into an array one slot longer, so the zip is added after
        // them and the app's own assets stay loaded.
        ApkAssets[] apkAssets = Arrays.copyOf(assets.getApkAssets(), assets.getApkAssets().length + 1);
        apkAssets[apkAssets.length - 1] = ApkAssets.loadFromPath(apk.getPath());
        assets.setApkAssets(apkAssets, true);
    }
}
