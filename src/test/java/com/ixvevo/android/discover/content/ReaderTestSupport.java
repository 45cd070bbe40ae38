package com.ixvevo.android.discover.content;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.StubServer;
import com.ixvevo.android.discover.TestApplicationState;

import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.library.CoverView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: opens a sample folio from stubs/content in FolioActivity, waits for the reader's
 * background work, finds views and touches them through the activity as a finger would.
 */
public final class ReaderTestSupport {

    private ReaderTestSupport() {
    }

    /** Opens stubs/content/{folio} the way a folio directory is opened. */
    public static FolioActivity open(String folio) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
        intent.putExtra("folio_dir", new File("stubs/content/" + folio).getAbsolutePath());
        return Robolectric.buildActivity(FolioActivity.class, intent).setup().get();
    }

    /**
     * The free folio as a user opens it: the library lists it from stubs/server.py, a tap on its
     * cover downloads it, a second tap opens it in the reader.
     */
    public static FolioActivity openFromLibrary() throws Exception {
        prepareLibrary();
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        waitWithin("the free cover", 60000, () -> cover(library, "Free Issue", "Free") != null);
        CoverView free = cover(library, "Free Issue", "Free");
        free.performClick();
        String read = library.getString(R.string.cover_read);
        waitWithin("the download", 60000, () -> read.equals(state(free)) && free.findViewById(R.id.cover_progress).getVisibility() == View.GONE);
        free.performClick();
        return Robolectric.buildActivity(FolioActivity.class, shadowOf(library).getNextStartedActivity()).setup().get();
    }

    /** The local server freshly reset, Wi-Fi and mounted storage: what the library needs to list and download. */
    public static void prepareLibrary() throws Exception {
        StubServer.start();
        StubServer.control("/_test/reset");
        // On Wi-Fi, so neither the library update nor the download asks about mobile data.
        ConnectivityManager connectivityManager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivityManager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestApplicationState.mountStorage();
    }

    /** The shown cover with this title and state caption, or null. */
    public static CoverView cover(Activity activity, String title, String state) {
        for (CoverView cover : findViews(activity.getWindow().getDecorView(), CoverView.class)) {
            if (cover.getVisibility() == View.VISIBLE && title.equals(((TextView) cover.findViewById(R.id.cover_title)).getText().toString())) {
                return state.equals(state(cover)) ? cover : null;
            }
        }
        return null;
    }

    /** The cover's state caption: its price, Download, Read and the like. */
    public static String state(CoverView cover) {
        return ((TextView) cover.findViewById(R.id.cover_state)).getText().toString();
    }

    /** The free folio, moved on to its second article as a navto link does. */
    public static FolioActivity openFeature() throws Exception {
        return toFeature(open("free"));
    }

    /** Moves the reader on to the free folio's second article, as a navto link does. */
    public static FolioActivity toFeature(FolioActivity activity) throws Exception {
        com.ixvevo.android.discover.folioview.controller.NavigationController navigation = field(activity, "_navigationController");
        onUiThread(activity, () -> navigation.handleNavToUri(android.net.Uri.parse("navto://feature")));
        return activity;
    }

    /** A field of the object, e.g. a service the activity was injected with. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
            try {
                java.lang.reflect.Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Runs the main looper (and lets background threads work) until the condition holds. */
    public static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Lets the clock run on in small steps until the condition holds, at most for the given time. */
    public static void waitWithin(String what, long millis, Callable<Boolean> condition) throws Exception {
        for (long passed = 0; passed <= millis; passed += 20) {
            if (condition.call()) {
                return;
            }
            idleFor(20);
            Thread.sleep(20);
        }
        throw new AssertionError("Not within " + millis + " ms: " + what + " (now " + condition.call() + ")");
    }

    /** Lets background work that posts to the main looper land, without moving the clock. */
    public static void settle() throws Exception {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the folio's navigation on the UI thread, e.g. to open another article. */
    public static void onUiThread(Activity activity, Runnable runnable) throws Exception {
        activity.runOnUiThread(runnable);
        settle();
    }

    /** The view as it shows on screen. */
    public static android.graphics.Bitmap draw(View view) {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(view.getWidth(), view.getHeight(), android.graphics.Bitmap.Config.ARGB_8888);
        view.draw(new android.graphics.Canvas(bitmap));
        return bitmap;
    }

    /** How many of a grid of points of the two same-sized pictures have about the same colour. */
    public static int likeness(android.graphics.Bitmap a, android.graphics.Bitmap b) {
        int same = 0;
        for (int i = 1; i < 10; i++) {
            for (int j = 1; j < 10; j++) {
                int pa = a.getPixel(a.getWidth() * i / 10, a.getHeight() * j / 10);
                int pb = b.getPixel(b.getWidth() * i / 10, b.getHeight() * j / 10);
                if (Math.abs(android.graphics.Color.red(pa) - android.graphics.Color.red(pb)) < 8
                        && Math.abs(android.graphics.Color.green(pa) - android.graphics.Color.green(pb)) < 8
                        && Math.abs(android.graphics.Color.blue(pa) - android.graphics.Color.blue(pb)) < 8) {
                    same++;
                }
            }
        }
        return same;
    }

    /** A picture of the sample folios, as the reader's files hold it. */
    public static android.graphics.Bitmap picture(String path) {
        return android.graphics.BitmapFactory.decodeFile(new File("stubs/content/" + path).getAbsolutePath());
    }

    /** Lets the main looper's clock run on, as time passes on a device. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T> List<T> findViews(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    public static <T> T findView(Activity activity, Class<T> type) {
        return findView(activity.getWindow().getDecorView(), type);
    }

    public static <T> T findView(View root, Class<T> type) {
        List<T> views = findViews(root, type);
        return views.isEmpty() ? null : views.get(0);
    }

    private static <T> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** A tap at the middle of the view, confirmed once the double tap time has passed. */
    public static void tap(Activity activity, View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        idleFor(50);
        touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y);
        idleFor(400);
    }

    /** A finger drawn across the view by (dx, dy) from its middle. */
    public static void swipe(Activity activity, View view, float dx, float dy) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float x = location[0] + view.getWidth() / 2f;
        float y = location[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        touch(activity, down, down, MotionEvent.ACTION_DOWN, x, y);
        int steps = 10;
        for (int i = 1; i <= steps; i++) {
            idleFor(16);
            touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / steps, y + dy * i / steps);
        }
        idleFor(16);
        touch(activity, down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy);
        idleFor(400);
    }

    private static void touch(Activity activity, long downTime, long eventTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }
}
