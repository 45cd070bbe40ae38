/*
 * Checks that switching analytics off on the settings screen writes false to the default shared
 * preferences. The test first stores the tracking flag as true, then opens the library activity
 * and clicks its debug settings menu item. It builds SettingsActivity from the intent that click
 * recorded. positionOf and findList find the analytics row by its key in the first ListView of the
 * window, and a click on that row must flip the stored boolean.
 */
package com.ixvevo.android.discover.library.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The settings screen as the library menu opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so every test starts with the stub server up.
        StubServer.start();
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void switchingAnalyticsOffStoresThePreference() throws Exception {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // The key is read from resources so the search and both assertions use the same key that
        // the preference row reports through getKey.
        String analyticsKey = RuntimeEnvironment.getApplication().getString(R.string.preferences_key_analytics);
        // As the opt-in prompt stores a yes.
        preferences.edit().putBoolean(RuntimeEnvironment.getApplication().getString(R.string.isTrackingUsage), true).commit();

        // setup() drives the activity through create, start and resume, so its options menu exists
        // before clickMenuItem is used.
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        shadowOf(library).clickMenuItem(R.id.library_menu_debug_settings);
        // Robolectric records the intent instead of starting the activity, so the test builds the
        // settings screen from that exact intent, extras included.
        Intent intent = shadowOf(library).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Lets any work posted to the main looper during setup run before the list is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = findList(settings.getWindow().getDecorView());
        int position = positionOf(list, analyticsKey);
        // Each read uses the default opposite to the expected value, so a missing key fails both
        // this assertion and the one after the click.
        assertTrue(preferences.getBoolean(analyticsKey, false));

        // The row is clicked through the list by adapter position with a null view, the path a
        // user tap takes to the preference at that position.
        list.performItemClick(null, position, list.getItemIdAtPosition(position));

        assertFalse(preferences.getBoolean(analyticsKey, true));
    }

    /**
     * Walks adapter positions rather than visible children, so rows that are not laid out are
     * still found; non-Preference items are skipped, and an absent key ends the test with an
     * AssertionError.
     */
    private static int positionOf(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                return i;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * Depth-first search in child order that returns the first ListView under the view, or null
     * when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = findList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }
}
