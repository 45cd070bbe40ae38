package com.ixvevo.android.discover.folioview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    /**
     * Content two and a half chunks wide: a fling from the second chunk settles at the end of the
     * content, not on the third chunk's boundary past it, and a further fling is left to the views
     * around.
     */
    @Test
    public void theLastChunkSettlesAtTheEndOfTheContent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScrollView2D scrollView = new ViewFactory().createScrollView(activity);
        activity.setContentView(scrollView, new ViewGroup.LayoutParams(100, 100));
        scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 100, 2.5f, 100, 1.0f);
        shadowOf(Looper.getMainLooper()).idle();
        scrollView.scrollToScaledPosition(100, 0);

        // The finger moves left, so the content moves on.
        assertTrue(scrollView.getOnGestureListener().onFling(null, null, -1000, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(150, scrollView.getScrollX());
        assertEquals(1, scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertEquals(2, scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
        assertFalse(scrollView.getOnGestureListener().onFling(null, null, -1000, 0));
    }
}
