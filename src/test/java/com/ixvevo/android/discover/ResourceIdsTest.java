/*
 * Checks resource ids that the code writes as integer literals. Each table row is resolved through
 * Resources.getResourceName and must give this package's type/name, and every string row must be
 * non-empty. The test also inflates two layouts by number and looks for their container ids, then
 * reads the raw settings file. A plain Application is configured, so MainApplication's start-up
 * does not run for these checks.
 */
package com.ixvevo.android.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.util.Scanner;

/** The resource ids written as numbers in the code resolve to the resources they are used as. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourceIdsTest {
    /**
     * Each row is an int id and the expected "type/name" part of getResourceName's result. Ids
     * must stay int literals, because each row is unboxed through an Integer cast.
     */
    private static final Object[][] IDS = {
        { 2130837521, "drawable/ic_audio_notification" }, { 2130837525, "drawable/ic_fullscreen_exit" },
        { 2130837526, "drawable/ic_fullscreen" }, { 2130903042, "layout/activity_inapp_browser" },
        { 2130903043, "layout/activity_library" }, { 2130903045, "layout/fragment_html_library" },
        { 2130903061, "layout/toc_list_item" }, { 2131034112, "raw/application_settings" },
        { 2131099662, "id/browser_fragment_container" }, { 2131099663, "id/library_fragment_container" },
        { 2131165204, "color/toc_checked_item" }, { 2131296256, "string/isTrackingUsage" },
        { 2131296261, "string/error_dialog_ok" }, { 2131296265, "string/unit_b" }, { 2131296269, "string/unit_tb" },
        { 2131296276, "string/price_free" }, { 2131296307, "string/error_distribution" },
        { 2131296310, "string/error_network_unavailable" }, { 2131296311, "string/error_invalid_md5" },
        { 2131296320, "string/error_sd_filesystem" }, { 2131296336, "string/page" },
        { 2131296347, "string/table_of_contents" }, { 2131296357, "string/toast_reciept_validation_invalid_purchase" },
        { 2131296360, "string/toast_reciept_validation_publication_configuration" },
    };

    @Test
    public void numericIdsNameTheirResources() throws Exception {
        Resources res = RuntimeEnvironment.getApplication().getResources();
        for (Object[] entry : IDS) {
            int id = (Integer) entry[0];
            assertEquals("com.ixvevo.android.discover:" + entry[1], res.getResourceName(id));
            if (entry[1].toString().startsWith("string/")) {
                // The resource name is the failure message, so an empty string shows which entry
                // failed.
                assertTrue(entry[1].toString(), res.getString(id).length() > 0);
            }
        }
        assertEquals("Free", res.getString(2131296276));
        // This id has no table row, so only its value is checked.
        assertEquals("KB", res.getString(2131296266));
    }

    @Test
    public void layoutsInflateWithTheirContainers() {
        LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
        // Inflated with no parent, which is enough here because only the view tree is inspected,
        // not its layout params.
        View library = inflater.inflate(2130903043, null);
        assertNotNull(library.findViewById(2131099663));
        View browser = inflater.inflate(2130903042, null);
        assertNotNull(browser.findViewById(2131099662));
    }

    @Test
    public void settingsResourceIsTheAndroidSettingsXml() throws Exception {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(2131034112);
        // With the "\A" delimiter, next() returns the whole stream as one token; an empty resource
        // would make it throw NoSuchElementException.
        String xml = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        assertTrue(xml.contains("<Android>"));
        // The settings must point at a localhost server, the origin the other Robolectric tests
        // start StubServer on.
        assertTrue(xml.contains("http://localhost:"));
    }
}
