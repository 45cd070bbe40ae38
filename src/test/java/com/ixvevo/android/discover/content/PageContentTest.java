/*
 * Opens sample folios in FolioActivity on a 768 by 1024 mdpi portrait screen with native graphics,
 * and checks what their pages draw or load. Raster and PDF pages are found by scanning the decor
 * view for an AssetView that is a foreground tile, fully ready and shown; HTML pages are found by
 * the URL the shadow web view last loaded. The last test swaps in ScriptRecordingWebView and calls
 * the page's WebViewClient by hand to capture the scripts run after loading.
 */
package com.ixvevo.android.discover.content;

import static com.ixvevo.android.discover.content.ReaderTestSupport.draw;
import static com.ixvevo.android.discover.content.ReaderTestSupport.findViews;
import static com.ixvevo.android.discover.content.ReaderTestSupport.likeness;
import static com.ixvevo.android.discover.content.ReaderTestSupport.picture;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** The pages of the free sample folio, shown in FolioActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class PageContentTest {

    @After
    public void tearDown() throws Exception {
        // Each test starts a new application, which needs a fresh database helper and fresh DAOs.
        TestApplicationState.reset();
    }

    @Test
    public void rasterPageShowsItsPicture() throws Exception {
        FolioActivity activity = ReaderTestSupport.open("free");

        // A one-element array, because the lambda can only capture effectively final locals yet
        // must hand back the view it finds.
        final AssetView[] page = new AssetView[1];
        // The page shows once its whole tile is ready: the picture and the overlays placed on it.
        waitUntil("the first page is shown", () -> {
            for (AssetView view : findViews(activity.getWindow().getDecorView(), AssetView.class)) {
                // A view with the same picture counts only as a foreground tile whose lifecycle is
                // FULL and which is shown; any other content type, or a tile still loading, is
                // skipped.
                if (view._asset.uri.getPath().endsWith("welcome/page1.png") && view._contentType == LoadPriority.ContentType.TILE_FOREGROUND
                        && view.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL && view.isShown()) {
                    page[0] = view;
                }
            }
            return page[0] != null;
        });

        assertTrue(page[0].isShown());
        // likeness samples a 9 by 9 grid (i and j from 1 to 9, at tenths of each side) and counts
        // points whose red, green and blue each differ by less than 8. A result of 81 therefore
        // means every sampled point matches the source PNG.
        assertEquals(81, likeness(draw(page[0]), picture("free/welcome/page1.png")));
    }

    @Test
    public void pdfPageShowsAsSheet() throws Exception {
        FolioActivity activity = ReaderTestSupport.openFeature();

        final AssetView[] page = new AssetView[1];
        waitUntil("the PDF page is drawn", () -> {
            for (AssetView view : findViews(activity.getWindow().getDecorView(), AssetView.class)) {
                if (view._asset instanceof PdfAsset && view._contentType == LoadPriority.ContentType.TILE_FOREGROUND
                        && view.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL && view.isShown()) {
                    page[0] = view;
                }
            }
            return page[0] != null;
        });

        assertTrue(page[0].isShown());
        Bitmap shown = draw(page[0]);
        // A white centre pixel shows that the PDF page was drawn as a sheet, not left blank or
        // showing its thumbnail.
        assertEquals(Color.WHITE, shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2));

        // A PDF page need not have a thumbnail.
        ContentFactory factory = ReaderTestSupport.field(activity, "_contentFactory");
        FolioViewModel viewModel = ReaderTestSupport.field(activity, "_viewModel");
        // A tile for the same PDF asset covering the whole 768 by 1024 screen, with both trailing
        // arguments null; get(1) is the second article, the one toFeature navigated to.
        Tile withoutThumbnail = new Tile(0, page[0]._asset, new Rect(0, 0, 768, 1024), null, null);
        assertNotNull(factory.contentForTile(viewModel.getCurrentFolio().getArticles().get(1), withoutThumbnail, activity));
    }

    @Test
    public void htmlPageLoadsItsFile() throws Exception {
        FolioActivity activity = ReaderTestSupport.openFeature();

        waitUntil("the HTML page is loaded", () -> {
            for (HtmlAssetView view : findViews(activity.getWindow().getDecorView(), HtmlAssetView.class)) {
                String url = shadowOf(view).getLastLoadedUrl();
                // A suffix match, because the loaded URL begins with the folio's absolute
                // directory.
                if (url != null && url.endsWith("/free/feature/page.html")) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * The web engine reports an HTML article page of the downloaded folio started and finished:
     * the viewer's scripts reach the page and the page takes touches from then on.
     */
    @Test
    @Config(shadows = ScriptRecordingWebView.class)
    public void htmlPageGetsTheViewerScriptsWhenItHasLoaded() throws Exception {
        // Going through the library makes the page come from the downloaded folio, not straight
        // from stubs/content.
        FolioActivity activity = ReaderTestSupport.toFeature(ReaderTestSupport.openFromLibrary());
        final HtmlAssetView[] page = new HtmlAssetView[1];
        waitUntil("the HTML page is loaded", () -> {
            for (HtmlAssetView view : findViews(activity.getWindow().getDecorView(), HtmlAssetView.class)) {
                String url = shadowOf(view).getLastLoadedUrl();
                // Only the file name is matched, since the downloaded folio lives in a different
                // directory from the stubs.
                if (url != null && url.endsWith("/page.html")) {
                    page[0] = view;
                }
            }
            return page[0] != null;
        });
        String url = shadowOf(page[0]).getLastLoadedUrl();
        // Drops scripts evaluated while loading, so the count below covers only those caused by
        // the two callbacks.
        ScriptRecordingWebView.scripts.clear();

        WebViewClient engine = shadowOf(page[0]).getWebViewClient();
        // The shadow web view runs no real page, so the engine's start and finish callbacks are
        // called directly with the URL it last loaded.
        engine.onPageStarted(page[0], url, null);
        engine.onPageFinished(page[0], url);

        List<String> scripts = ScriptRecordingWebView.scripts;
        // Exactly four scripts are expected; the third is counted but its content is not checked.
        assertEquals(4, scripts.size());
        assertTrue(scripts.get(0).contains("_adobedps_native_overlay.jsEvent("));
        // The Java-side placeholder token must be replaced with a real value before the script is
        // evaluated.
        assertTrue(scripts.get(1).contains("api15CanScroll(") && !scripts.get(1).contains("VALUE_FROM_JAVA__IS_API_15"));
        assertTrue(scripts.get(3).contains("_adobedps_native_overlay.openInNewWindow("));
        // The flag is private, so it is read by reflection through the class hierarchy.
        assertTrue("the page takes touches", (Boolean) ReaderTestSupport.field(page[0], "_loadCompleted"));
    }

    /** Robolectric's web view, keeping every script the app evaluates in it. */
    @Implements(WebView.class)
    public static class ScriptRecordingWebView extends ShadowWebView {
        /**
         * Static, because Robolectric creates the shadow instances itself. The test clears the
         * list before it records anything.
         */
        static final List<String> scripts = new ArrayList<String>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Still delegates to the base shadow, so the callback and its own bookkeeping behave
            // as they do without recording.
            super.evaluateJavascript(script, callback);
        }
    }
}
