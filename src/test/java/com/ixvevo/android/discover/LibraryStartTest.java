/*
 * Builds the full start path under Robolectric. It first marks an active Wi-Fi network as
 * connected, then mounts storage and maps the billing bind intent to an in-process service. It
 * then builds LibraryActivity and polls the main looper and the real clock together until both
 * issue titles and two decoded previews are shown. Both waits share one 60 second deadline. The
 * window is drawn and its text written out before any assertion runs, so a failing run still
 * leaves its screenshot and text.
 */
package com.ixvevo.android.discover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: MainApplication from the manifest, then the launcher LibraryActivity, on a Wi-Fi device
 * with mounted storage and the billing stand-in bound, against the local server. It waits for the
 * library update and writes the screen to target/start/library.png and its visible text to
 * target/start/library.txt. README's start.sh runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h1280dp-port-mdpi")
public class LibraryStartTest {

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void startReachesTheLibraryWithBothCovers() throws Exception {
        // Started before the activity exists, so the first library update can reach the server.
        StubServer.start();
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is unmetered, so the library loads without asking first.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        TestApplicationState.mountStorage();
        // Robolectric answers bindService for this exact action and package with the given
        // component and binder object.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), new InAppBillingService(app));

        // setup() takes the activity through create, start, resume and visible, so its views are
        // laid out and can be drawn.
        Activity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
        View screen = library.getWindow().getDecorView();
        List<String> text = new ArrayList<String>();
        long deadline = System.currentTimeMillis() + 60000;
        // Each pass advances the main looper by 50 ms of Robolectric time and sleeps 50 ms of real
        // time for background work. It then rebuilds the visible text from scratch.
        while (!(text.contains("Free Issue") && text.contains("Paid Issue")) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            // collectText only appends, so the list is emptied before each pass.
            text.clear();
            collectText(screen, text);
        }
        // The previews download and decode on background threads, so this waits in real time.
        while (countShownPreviews(screen) < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Collected again after the previews arrive, so the text file matches the drawn screen.
        text.clear();
        collectText(screen, text);

        File out = new File("target/start");
        out.mkdirs();
        // The bitmap takes the decor view's laid-out size; at mdpi one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream(new File(out, "library.png"))) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        try (PrintWriter txt = new PrintWriter(new File(out, "library.txt"), "UTF-8")) {
            for (String line : text) {
                txt.println(line);
            }
        }
        // The whole collected text is the failure message. "Free" is expected as the price label
        // of the free issue.
        assertTrue(text.toString(), text.contains("Free Issue") && text.contains("Paid Issue") && text.contains("Free"));
        assertEquals(2, countShownPreviews(screen));
    }

    /**
     * Counts cover_preview views whose drawable is a BitmapDrawable holding a bitmap; placeholders
     * of any other drawable type count 0. A matching view ends the recursion there, and every
     * other ViewGroup is searched depth first.
     */
    private static int countShownPreviews(View view) {
        if (view.getId() == R.id.cover_preview) {
            Drawable preview = ((ImageView) view).getDrawable();
            return preview instanceof BitmapDrawable && ((BitmapDrawable) preview).getBitmap() != null ? 1 : 0;
        }
        int count = 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countShownPreviews(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    /**
     * Walks the tree depth first in child order and adds each non-empty TextView text, buttons
     * included. Duplicates are kept. A view that is not VISIBLE is skipped together with its whole
     * subtree.
     */
    private static void collectText(View view, List<String> text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
