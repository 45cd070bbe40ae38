/*
 * Parses the sample folio folder the way FolioActivity opens a folio_dir, without the server or
 * any download. openFolioFolder reads the top-level Folio.xml with the graph's folio XML reader
 * and marks every part installed, and runParse then runs a FolioParse synchronously on the test
 * thread and returns it, so its recorded throwable tells success from failure. The first test
 * checks the tiles, assets, bounds and overlay order of both articles; the others break a copy of
 * the sample in a temporary folder, by truncating or reorienting an article manifest, to see which
 * failure the parse records. The shared sample itself is only read.
 */
package com.ixvevo.android.discover.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.foliomodel.HtmlAsset;
import com.ixvevo.android.discover.foliomodel.LayoutType;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.PdfAsset;
import com.ixvevo.android.discover.foliomodel.RasterAsset;
import com.ixvevo.android.discover.foliomodel.Tile;
import com.ixvevo.android.discover.foliomodel.parser.FolioReaderException;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.ContentImpl;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.utils.ModificationKey;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import dagger.ObjectGraph;

/** Parsing the sample folio folders of stubs/content, as FolioActivity opens a folio folder. */
@RunWith(RobolectricTestRunner.class)
public class FolioParseTest {

    /**
     * Read only: tests that change a manifest work on copyOfSample() instead.
     */
    private static final File SAMPLE = new File("stubs/content/free");

    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void parseGivesEachArticleItsTilesAssetsAndOverlaysInOrder() throws Throwable {
        Folio folio = openFolioFolder(SAMPLE);

        // A null throwable means the parse succeeded; the parse records its failure rather than
        // throwing it.
        assertNull(runParse(folio).getThrowable());

        Article welcome = folio.getArticles().get(0);
        assertEquals("welcome", welcome.getId());
        assertEquals(LayoutType.VERTICAL, welcome.getPortraitLayoutPolicy());
        List<Tile> tiles = welcome.getPortraitTiles();
        assertEquals(2, tiles.size());
        // The first welcome tile covers 768 by 1024 at the origin; overlays are given as
        // id:ClassName in the order the tile holds them.
        assertTile(tiles.get(0), RasterAsset.class, "page1.png", new Rect(0, 0, 768, 1024),
                "logo:ImageOverlay", "gallery:MultiStateOverlay", "gallery/button0:ButtonOverlay",
                "gallery/button1:ButtonOverlay", "next:ButtonOverlay", "site:HyperlinkOverlay");
        // The second tile starts at y 1024, directly below the first, matching the vertical
        // layout.
        assertTile(tiles.get(1), RasterAsset.class, "page2.png", new Rect(0, 1024, 768, 2048),
                "map:ImagePanOverlay", "spin:ImageSequenceOverlay");

        Article feature = folio.getArticles().get(1);
        assertEquals(LayoutType.HORIZONTAL, feature.getPortraitLayoutPolicy());
        tiles = feature.getPortraitTiles();
        assertEquals(2, tiles.size());
        assertTile(tiles.get(0), PdfAsset.class, "page.pdf", new Rect(0, 0, 768, 1024),
                "strip:ScrollableFrameOverlay", "theme:AudioOverlay", "clip:VideoOverlay");
        assertEquals(0, ((PdfAsset) tiles.get(0).content).pageIndex);
        // In the horizontal feature article the second tile starts at x 768, beside the first.
        assertTile(tiles.get(1), HtmlAsset.class, "page.html", new Rect(768, 0, 1536, 1024),
                "widget:WebviewOverlay");
    }

    @Test
    public void brokenArticleManifestFailsWithFolioReaderExceptionAndTheReaderIsTold() throws Throwable {
        File folder = copyOfSample();
        Path manifest = new File(folder, "feature/Folio.xml").toPath();
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);
        // Keeps the manifest only up to the overlays element, so the XML ends unclosed.
        Files.write(manifest, xml.substring(0, xml.indexOf("<overlays>")).getBytes(StandardCharsets.UTF_8));

        FolioParse parse = runParse(openFolioFolder(folder));
        assertTrue(String.valueOf(parse.getThrowable()), parse.getThrowable() instanceof FolioReaderException);

        // The same broken folder is then opened in FolioActivity through the folio_dir extra.
        Intent intent = new Intent(MainApplication.getApplication(), FolioActivity.class)
                .putExtra("folio_dir", folder.getAbsolutePath());
        FolioActivity activity = Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
        String message = activity.getString(R.string.no_supported_folio_orientation);
        // Polls up to 100 rounds of 100 ms, about ten seconds, and stops as soon as the latest
        // toast is the expected one.
        for (int i = 0; i < 100 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void articleIsRefusedUnlessItSupportsTheFoliosOrientation() throws Throwable {
        File folder = copyOfSample();
        Path manifest = new File(folder, "feature/Folio.xml").toPath();
        String xml = new String(Files.readAllBytes(manifest), StandardCharsets.UTF_8);

        // the sample folio is portrait: an article for both orientations supports it too
        Files.write(manifest, xml.replace("<orientation>portrait</orientation>", "<orientation>always</orientation>")
                .getBytes(StandardCharsets.UTF_8));
        FolioParse parse = runParse(openFolioFolder(folder));
        assertNull(String.valueOf(parse.getThrowable()), parse.getThrowable());

        // A landscape-only article in this folio makes the parse record an IllegalStateException.
        Files.write(manifest, xml.replace("<orientation>portrait</orientation>", "<orientation>landscape</orientation>")
                .getBytes(StandardCharsets.UTF_8));
        parse = runParse(openFolioFolder(folder));
        assertTrue(String.valueOf(parse.getThrowable()), parse.getThrowable() instanceof IllegalStateException);
    }

    /**
     * Reads the folio folder's manifest with the graph's reader and marks its parts installed, as
     * FolioActivity does for a folio_dir.
     */
    private static Folio openFolioFolder(File folder) throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        // Built only so the graph can inject its _folioXmlReader; it is never run, so the null and
        // false arguments do not matter here.
        ArticleParse entryPoint = new ArticleParse(null, false);
        graph.inject(entryPoint);
        Folio folio = entryPoint._folioXmlReader.readTopLevelFolioXml(
                new FileInputStream(new File(folder, "Folio.xml")), Uri.fromFile(folder.getAbsoluteFile()));

        // setInstalled needs the folio's private modificationKey, read from ContentImpl by
        // reflection.
        Field field = ContentImpl.class.getDeclaredField("modificationKey");
        field.setAccessible(true);
        ModificationKey key = (ModificationKey) field.get(folio);
        for (FolioPart<?> part : folio.getPartsMap().values()) {
            part.setInstalled(key, true);
        }
        return folio;
    }

    private static FolioParse runParse(Folio folio) {
        FolioParse parse = new FolioParse(folio, 0);
        MainApplication.getApplication().getApplicationGraph().inject(parse);
        parse.postConstruct();
        // run() is called directly on the test thread, so the result is final when it returns.
        parse.run();
        return parse;
    }

    private File copyOfSample() throws Exception {
        Path target = _temp.newFolder("free").toPath();
        try (Stream<Path> paths = Files.walk(SAMPLE.toPath())) {
            // Files.walk lists each directory before its contents, so a directory is always
            // created before the files copied into it; the root itself maps to the target, since
            // relativize gives an empty path.
            for (Path path : (Iterable<Path>) paths::iterator) {
                Path copy = target.resolve(SAMPLE.toPath().relativize(path).toString());
                if (Files.isDirectory(path)) {
                    Files.createDirectories(copy);
                } else {
                    // Files.copy refuses an existing target, which cannot happen in a freshly made
                    // folder.
                    Files.copy(path, copy);
                }
            }
        }
        return target.toFile();
    }

    private static void assertTile(Tile tile, Class<?> assetType, String file, Rect bounds, String... overlays) {
        assertEquals(assetType, tile.content.getClass());
        assertEquals(file, tile.content.uri.getLastPathSegment());
        assertEquals(bounds, tile.bounds);
        // Builds id:SimpleClassName strings in the tile's order, for example map:ImagePanOverlay,
        // so a wrong order, a missing overlay or a wrong type all fail the same comparison.
        List<String> actual = new ArrayList<String>();
        for (Overlay overlay : tile.overlays) {
            actual.add(overlay.id + ":" + overlay.getClass().getSimpleName());
        }
        assertEquals(Arrays.asList(overlays), actual);
    }
}
