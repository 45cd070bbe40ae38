package com.ixvevo.android.discover;

import android.content.Context;

import com.ixvevo.android.discover.model.Folio;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class ApplicationStartTest {

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    /**
     * Robolectric creates MainApplication from the manifest: onCreate builds the graph, injects the
     * statics (a model DAO can be made) and runs the viewer upgrade, which records this version.
     */
    @Test
    public void startBuildsGraphInjectsStaticsAndUpgradesViewer() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();

        assertNotNull(application.getApplicationGraph());
        assertNotNull(Folio.getDao());
        assertEquals(MainApplication.VIEWER_VERSION.toString(),
                application.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE).getString("oldViewerVersion", null));
    }
}
