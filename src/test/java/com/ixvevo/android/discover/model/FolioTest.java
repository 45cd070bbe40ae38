/*
 * Exercises Folio objects built by FolioFactory from FolioDescriptor manifests. It covers a round
 * trip through the DAO with the object cache cleared, incremental updates through updateWith
 * guarded by the folio's ModificationKey, and the reversed article order of right-bound folios.
 * descriptor() builds the manifests, and passing parts false gives a bare id that a later update
 * can grow into one section and two articles. ids() reduces article lists to ordered ids for
 * comparison.
 */
package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.model.vo.ArticleDescriptor;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.model.vo.SectionDescriptor;
import com.ixvevo.android.discover.persistence.ModelObjectCache;
import com.ixvevo.android.discover.utils.ModificationKey;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FolioTest {

    /**
     * A fresh factory per test, so no test sees another's graph wiring.
     */
    private FolioFactory _factory;

    @Before
    public void setUp() {
        _factory = new FolioFactory();
        // The graph is assigned to the factory's field by hand instead of by injection, so
        // createFolio can use the application's object graph.
        _factory.applicationGraph = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph();
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    /**
     * A folio whose manifest lists one section and two articles, or only its id when parts is false.
     */
    private static FolioDescriptor descriptor(boolean isRightBinding, boolean parts) {
        FolioDescriptor folio = new FolioDescriptor();
        folio.id = "folio";
        folio.isRightBinding = isRightBinding;
        if (parts) {
            SectionDescriptor section = new SectionDescriptor();
            section.name = "main";
            // The section and both articles all carry server version 1, so two calls with the same
            // arguments give equal manifests, which the no-change assertion relies on.
            section.serverVersion = 1;
            folio.sectionDescriptors.add(section);
            for (int i = 0; i < 2; i++) {
                ArticleDescriptor article = new ArticleDescriptor();
                article.id = "article" + i;
                // article0 gets index 0 and article1 index 1; the right-binding test expects this
                // order reversed.
                article.index = i;
                article.serverVersion = 1;
                article.section = "main";
                folio.articleDescriptors.add(article);
            }
        }
        return folio;
    }

    /**
     * Keeps list order, so the assertions check article order and not just membership.
     */
    private static List<String> ids(List<Article> articles) {
        List<String> ids = new ArrayList<String>();
        for (Article article : articles) {
            ids.add(article.getId());
        }
        return ids;
    }

    @Test
    public void folioPersistsAndReadsBackWithItsParts() throws Exception {
        Folio folio = _factory.createFolio(descriptor(false, true));
        folio.persist();
        ((ModelObjectCache) Folio.getDao().getObjectCache()).clearAll();

        // The cache was cleared just above, so queryForId must read the folio from storage instead
        // of returning the cached instance; assertNotSame confirms it.
        Folio loaded = Folio.getDao().queryForId(folio.getLocalStorageId());
        assertNotSame(folio, loaded);
        Section section = loaded.getSections().get("main");
        // Part keys are compared as a set because the map's order is not asserted; article order
        // is checked separately through ids.
        assertEquals(new HashSet<String>(Arrays.asList("article0", "article1")), section.getPartsMap().keySet());
        assertEquals(Arrays.asList("article0", "article1"), ids(loaded.getArticles()));
        // assertSame checks that reloaded articles point back to the very Section and Folio
        // instances of the loaded graph, not to separate copies.
        assertSame(section, loaded.getArticles().get(0).getSection());
        assertSame(loaded, loaded.getArticles().get(1).getFolio());
    }

    @Test
    public void updateWithBuildsSectionsAndPartsAndReportsOnlyRealChanges() {
        Folio folio = _factory.createFolio(descriptor(false, false));
        // The key the factory attached to the folio; only this key is accepted by updateWith, as
        // the last test shows.
        ModificationKey key = folio.modificationKey;

        // Going from the bare manifest to one section and two articles is a change, so true is
        // expected.
        assertTrue(folio.updateWith(key, descriptor(false, true)));
        assertEquals(2, folio.getSections().get("main").getPartsMap().size());
        assertEquals(new HashSet<String>(Arrays.asList("article0", "article1")), folio.getPartsMap().keySet());
        // Applying an identical manifest again, with the same versions, must report no change.
        assertFalse(folio.updateWith(key, descriptor(false, true)));
    }

    @Test
    public void rightBoundFolioKeepsArticlesInReverseOrder() {
        Folio folio = _factory.createFolio(descriptor(true, true));

        // With isRightBinding true, articles indexed 0 and 1 come back as article1, then article0.
        assertEquals(Arrays.asList("article1", "article0"), ids(folio.getArticles()));
    }

    @Test(expected = IllegalArgumentException.class)
    public void keyThatIsNotTheOwnersIsRefused() {
        Folio folio = _factory.createFolio(descriptor(false, true));

        // A newly built ModificationKey is not the folio's own key, so updateWith must throw the
        // IllegalArgumentException that the test expects.
        folio.updateWith(new ModificationKey(), descriptor(false, false));
    }
}
