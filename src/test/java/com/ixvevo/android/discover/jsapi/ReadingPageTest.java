package com.ixvevo.android.discover.jsapi;

import static com.ixvevo.android.discover.content.ReaderTestSupport.field;
import static com.ixvevo.android.discover.content.ReaderTestSupport.findViews;
import static com.ixvevo.android.discover.content.ReaderTestSupport.onUiThread;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.HtmlAssetView;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.folioview.controller.NavigationController;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

/**
 * An article's HTML page on the reading bridge: the free sample folio, its "feature" article marked
 * as trusted content, as a folio producer does to give the page the reading API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgePage.RecordingWebView.class)
public class ReadingPageTest {

    /**
     * Holds the copied folio, so editing Folio.xml never touches the stub under stubs/.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private BridgePage _page;

    @Before
    public void setUp() throws Exception {
        // The app's storage is mounted, as on a device: the reader closes a folio whose storage goes away.
        TestApplicationState.mountStorage();
        File folio = trustedCopyOfTheFreeFolio();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        // The activity is given the copy's absolute path, not the stub's, so it reads the edited
        // Folio.xml.
        intent.putExtra("folio_dir", folio.getAbsolutePath());
        final FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        final NavigationController navigation = field(activity, "_navigationController");
        // The navigation runs through onUiThread, the same way the app's own navigation would run
        // on the activity's thread.
        onUiThread(activity, () -> navigation.handleNavToUri(Uri.parse("navto://feature")));

        // A one-element array, because the lambda can only capture effectively final locals; it
        // carries the found view out of the wait.
        final HtmlAssetView[] page = new HtmlAssetView[1];
        waitUntil("the feature's HTML page has the reading bridge", () -> {
            for (HtmlAssetView view : findViews(activity.getWindow().getDecorView(), HtmlAssetView.class)) {
                // Only a view whose bridge is a ReadingApiMediator counts, so pages without the
                // reading API are passed over. If several match, the last one found is kept.
                if (((ShadowWebView) Shadow.extract(view)).getJavascriptInterface("_adobedps_native_bridge") instanceof ReadingApiMediator) {
                    page[0] = view;
                }
            }
            return page[0] != null;
        });
        _page = new BridgePage(page[0], "Reading", "art");
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void readingServiceGivesTheCurrentFolio() throws Exception {
        JSONObject folio = _page.initialized("readingService").getJSONObject("update").getJSONObject("currentFolio");

        assertEquals("free", folio.getString("id"));
        assertEquals("Free Issue", folio.getString("folioNumber"));
        assertEquals("Ixvevo Sample", folio.getString("title"));
    }

    @Test
    public void folioDataServiceAnswersWithThePositionAndTheArticleMetadata() throws Exception {
        JSONObject init = _page.initialized("folioDataService").getJSONObject("update");
        assertEquals(2, init.getInt("totalArticlesInFolio"));

        // Each call carries its own callbackId and the answer echoes it, so the assertions show
        // this answer belongs to this call and not an older one.
        _page.call("folioDataService", new JSONObject().put("method", "getArticlePosition").put("callbackId", 1));
        JSONObject position = lastUpdate();
        assertEquals(1, position.getInt("callbackId"));
        assertEquals(1, position.getInt("status"));
        assertEquals(1, position.getInt("currentIndexInFolio"));
        assertEquals(2, position.getInt("totalPageCount"));

        _page.call("folioDataService", new JSONObject().put("method", "getArticleMetaData").put("relativeIndex", 0).put("callbackId", 2));
        JSONObject metadata = lastUpdate();
        assertEquals(2, metadata.getInt("callbackId"));
        assertEquals("Feature", metadata.getString("title"));
        assertEquals("Sample Desk", metadata.getString("author"));
        assertEquals(true, metadata.getBoolean("isHorizontalSwipeOnly"));

        // Relative index 0 named the feature itself, as its title shows. Relative index 1 gets
        // status 0 and the range error instead of metadata.
        _page.call("folioDataService", new JSONObject().put("method", "getArticleMetaData").put("relativeIndex", 1).put("callbackId", 3));
        JSONObject outOfRange = lastUpdate();
        assertEquals(3, outOfRange.getInt("callbackId"));
        assertEquals(0, outOfRange.getInt("status"));
        assertEquals("Relative index value is not in range", outOfRange.getString("errorMessage"));
    }

    /**
     * Takes the newest update on folioDataService without waiting, so it expects the answer to be
     * recorded by the time call returns.
     */
    private JSONObject lastUpdate() throws Exception {
        List<JSONObject> updates = _page.updates("folioDataService");
        return updates.get(updates.size() - 1).getJSONObject("update");
    }

    private File trustedCopyOfTheFreeFolio() throws Exception {
        // Resolved against the working directory of the test run.
        Path from = new File("stubs/content/free").toPath();
        Path to = _folder.newFolder("free").toPath();
        try (Stream<Path> paths = Files.walk(from)) {
            // Files.walk visits each directory before its contents, so createDirectories runs
            // before any file is copied into it.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(path, target);
                }
            }
        }
        Path feature = to.resolve("feature/Folio.xml");
        String xml = new String(Files.readAllBytes(feature), StandardCharsets.UTF_8);
        // Inserts the tag just after </author>. If the file had no </author>, it would be written
        // back unchanged and the article would not be marked.
        Files.write(feature, xml.replace("</author>", "</author>\n\t<isTrustedContent>true</isTrustedContent>").getBytes(StandardCharsets.UTF_8));
        return to.toFile();
    }
}
