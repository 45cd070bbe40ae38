/*
 * Each test opens a sample folio in FolioActivity through ReaderTestSupport, waits until the
 * overlay under test is laid out and in view, and drives it with taps, swipes or direct action
 * calls. It then checks what a reader would see: the visible state, the frame drawn, scroll
 * offsets, and the activities and services started. Media tests register clip lengths with
 * ShadowMediaPlayer and call the texture listener themselves to hand a video its surface. The
 * static helpers are package-visible; shownState is also used by MultiStateOverlayViewTest.
 */
package com.ixvevo.android.discover.content.overlays;

import static com.ixvevo.android.discover.content.ReaderTestSupport.findView;
import static com.ixvevo.android.discover.content.ReaderTestSupport.findViews;
import static com.ixvevo.android.discover.content.ReaderTestSupport.idleFor;
import static com.ixvevo.android.discover.content.ReaderTestSupport.settle;
import static com.ixvevo.android.discover.content.ReaderTestSupport.swipe;
import static com.ixvevo.android.discover.content.ReaderTestSupport.tap;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitUntil;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitWithin;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;

import com.ixvevo.android.discover.InAppBrowserActivity;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.content.overlays.web.WebOverlayView;
import com.ixvevo.android.discover.foliomodel.AudioOverlay;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.StartOverlayAction;
import com.ixvevo.android.discover.content.ReaderTestSupport;
import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.view.ScrollView2D;
import com.ixvevo.android.discover.folioview.FolioActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The overlays of the sample folios, used in FolioActivity as a reader would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class OverlayJobsTest {

    /**
     * Resets shared application state so the next test opens its folio anew.
     */
    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void buttonChangesSlideshowStateAndBoundButtonShowsSelected() throws Exception {
        // The free folio's slideshow comes with two dot buttons, and the pressed dot marks the
        // state on show.
        FolioActivity activity = ReaderTestSupport.open("free");
        MultiStateOverlayView gallery = waitForGallery(activity);
        List<ButtonOverlayView> dots = galleryButtons(activity);
        assertEquals("one", shownState(gallery));
        assertTrue(dots.get(0).isPressed());

        // Tapping the second dot changes the state directly, and the pressed flag has to move to
        // that dot.
        tap(activity, dots.get(1));

        // well before the slideshow would move on by itself
        waitWithin("the second slide shows", 1000, () -> "two".equals(shownState(gallery)));
        assertTrue(dots.get(1).isPressed());
        assertFalse(dots.get(0).isPressed());
    }

    @Test
    public void slideshowPlaysAndStopsOnTap() throws Exception {
        FolioActivity activity = ReaderTestSupport.open("free");
        MultiStateOverlayView gallery = waitForGallery(activity);
        assertEquals("one", shownState(gallery));

        // autoTransitionDuration is 3 s, the cross-fade half a second
        idleFor(3600);
        // 3600 ms is the 3000 ms wait plus the 500 ms fade plus 100 ms of margin, so by then the
        // show has moved on from one to two.
        assertEquals("two", shownState(gallery));

        // The tap stops the show; 8000 ms covers more than two further 3 s transitions, so a show
        // still running would have left two.
        tap(activity, gallery);
        settle();
        idleFor(8000);
        assertEquals("two", shownState(gallery));
    }

    @Test
    public void imageSequenceStepsOnSwipe() throws Exception {
        FolioActivity activity = openWelcomeSecondPage();
        final ImageSequenceOverlayView spin = findView(activity, ImageSequenceOverlayView.class);
        // The first frame is index 0; shownFrame returns -1 while no frame matches.
        waitUntil("the first frame shows", () -> shownFrame(spin) == 0);

        // 300 px over three frames: a 200 px swipe to the left turns two frames on
        swipe(activity, spin, -200, 0);

        // Polled rather than asserted at once, since the overlay may draw the new frame after the
        // swipe returns.
        waitUntil("the third frame shows", () -> shownFrame(spin) == 2);
    }

    @Test
    public void imagePanScrollsOnceTapped() throws Exception {
        FolioActivity activity = openWelcomeSecondPage();
        final ScrollView2D map = findMap(activity);
        // The map must have laid out its first content child before the tap can reach it.
        waitUntil("the map is in view", () -> map.isShown() && map.getContentView().getChildAt(0) != null);
        tap(activity, map);
        settle();
        // The tap is what enables panning; the content view must be visible afterwards.
        assertEquals(View.VISIBLE, map.getContentView().getVisibility());
        int scrollX = map.getScrollX();
        int scrollY = map.getScrollY();

        // A swipe left and up drags the content so both scroll offsets grow.
        swipe(activity, map, -150, -100);

        assertTrue(map.getScrollX() > scrollX);
        assertTrue(map.getScrollY() > scrollY);
    }

    @Test
    public void scrollableFrameScrollsOnSwipe() throws Exception {
        FolioActivity activity = ReaderTestSupport.openFeature();
        // A one-element array lets the lambda hand back its result; the strip is told apart from
        // the other ScrollView2D instances by its 600 by 200 size, and if there are several
        // matches the last one is kept.
        final ScrollView2D[] strip = new ScrollView2D[1];
        waitUntil("the strip is in view", () -> {
            for (ScrollView2D view : findViews(activity.getWindow().getDecorView(), ScrollView2D.class)) {
                if (view.getWidth() == 600 && view.getHeight() == 200 && view.isShown()) {
                    strip[0] = view;
                }
            }
            return strip[0] != null;
        });
        int scrollX = strip[0].getScrollX();

        swipe(activity, strip[0], -200, 0);

        assertTrue(strip[0].getScrollX() > scrollX);
    }

    @Test
    public void hyperlinkOpensTheInAppBrowser() throws Exception {
        final FolioActivity activity = ReaderTestSupport.open("free");
        final ButtonOverlayView[] link = new ButtonOverlayView[1];
        waitUntil("the link is in view", () -> {
            for (ButtonOverlayView button : findViews(activity.getWindow().getDecorView(), ButtonOverlayView.class)) {
                // The link is the button whose data id is "site", and it only counts once it is
                // shown.
                if (button.getData().id.equals("site") && button.isShown()) {
                    link[0] = button;
                }
            }
            return link[0] != null;
        });

        tap(activity, link[0]);
        settle();
        // A confirmation dialog may or may not come up; if one does, its positive button accepts
        // it before the started activity is read.
        AlertDialog confirmation = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        if (confirmation != null) {
            confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle();
        }

        // The next started activity must be the in-app browser, carrying the link's target in its
        // "url" extra.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8765/", started.getStringExtra("url"));
    }

    @Test
    public void videoPlaysGoesFullScreenAndBack() throws Exception {
        final FolioActivity activity = ReaderTestSupport.openFeature();
        // A 60 s clip, so playback cannot end during the test.
        final VideoOverlayView video = videoInView(activity, 60000);
        final CustomVideoView inline = findView(video, CustomVideoView.class);

        // The tap starts playback, but the view only plays once showSurface has handed it a
        // surface.
        tap(activity, video);
        showSurface(inline);
        waitWithin("the video plays in the page", 1000, inline::isPlaying);

        // The full-screen button starts FullscreenVideoActivity and pauses the inline view.
        findView(video, CustomVideoControls.class).findViewById(R.id.fullscreen).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FullscreenVideoActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(inline.isPlaying());

        // The activity is built from the started intent as the system would build it, and it needs
        // its own surface.
        ActivityController<FullscreenVideoActivity> fullScreen = Robolectric.buildActivity(FullscreenVideoActivity.class, started).setup();
        final CustomVideoView fullScreenVideo = (CustomVideoView) fullScreen.get().findViewById(R.id.fullscreen_video_view);
        showSurface(fullScreenVideo);
        waitWithin("the video plays full screen", 1000, fullScreenVideo::isPlaying);

        // Going back and destroying the full-screen activity must resume playback inline.
        fullScreen.get().onBackPressed();
        fullScreen.pause().stop().destroy();
        waitWithin("the video plays in the page again", 1000, inline::isPlaying);
    }

    @Test
    public void startActionIsDoneWhenTheVideoFinishes() throws Exception {
        final FolioActivity activity = ReaderTestSupport.openFeature();
        // A 500 ms clip, so it finishes well inside the 2000 ms wait.
        final VideoOverlayView video = videoInView(activity, 500);
        final List<String> reported = new ArrayList<String>();

        // The action runs on the UI thread; the delegate records each callback in order, and
        // exactly one "done" with no "cancel" must follow once the clip ends.
        ReaderTestSupport.onUiThread(activity, () -> video.executeAction(new StartOverlayAction(), new IOverlayActionTarget.ExecutionDelegate() {
            @Override
            public void done() {
                reported.add("done");
            }

            @Override
            public void cancel() {
                reported.add("cancel");
            }
        }, OnEventOverlayBinding.Type.CLICK));
        showSurface(findView(video, CustomVideoView.class));

        waitWithin("the start is reported", 2000, () -> !reported.isEmpty());
        assertEquals(Arrays.asList("done"), reported);
    }

    @Test
    public void audioPlaysWithTheBackgroundNotificationAndStopsFromIt() throws Exception {
        final FolioActivity activity = ReaderTestSupport.openFeature();
        final AudioOverlayView audio = findView(activity, AudioOverlayView.class);
        waitUntil("the audio overlay is in view", () -> audio.isShown()
                && audio.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
        // Registers a 60 s clip under the data source built from the overlay's uri.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, ((AudioOverlay) audio.getData()).uri), new ShadowMediaPlayer.MediaInfo(60000, 0));

        tap(activity, audio);
        settle();
        assertEquals(IPlayable.PlayState.PLAYING, audio.getPlayDelegate().getPlayState());

        // Playing starts BackgroundAudioService; the service is built from that intent, and its
        // first start command posts the foreground notification titled with the article.
        Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(BackgroundAudioService.class.getName(), update.getComponent().getClassName());
        ServiceController<BackgroundAudioService> service = Robolectric.buildService(BackgroundAudioService.class, update).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(audio.getArticle().getTitle(), notification.tickerText.toString());

        // what the notification's stop button sends
        Intent stop = new Intent("STOP_BACKGROUND_AUDIO").setClassName(activity, BackgroundAudioService.class.getName());
        // The second start command, with start id 2, carries the stop intent; it resets playback
        // and the service stops itself.
        service.withIntent(stop).startCommand(0, 2);

        assertEquals(IPlayable.PlayState.RESET, audio.getPlayDelegate().getPlayState());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void webViewOverlayLoadsItsPage() throws Exception {
        final FolioActivity activity = ReaderTestSupport.openFeature();
        // The web view overlay sits on the feature, the folio's second article, so the test moves
        // there by way of its last page.
        final NavigationController navigation = ReaderTestSupport.field(activity, "_navigationController");
        final FolioViewModel viewModel = ReaderTestSupport.field(activity, "_viewModel");
        ReaderTestSupport.onUiThread(activity, () -> navigation.setArticlePosition(
                viewModel.getCurrentFolio().getArticles().get(1), NavigationController.ArticleBoundary.LAST));

        // The overlay may not exist yet, hence the null check; the page counts as loaded once the
        // shadow's last loaded URL ends with the widget path.
        waitUntil("the web view overlay has loaded its page", () -> {
            WebOverlayView widget = findView(activity, WebOverlayView.class);
            String url = widget == null ? null : shadowOf(widget).getLastLoadedUrl();
            return url != null && url.endsWith("/free/feature/widget.html");
        });
    }

    /** The feature's video once it is in view, with a clip of the given length behind it. */
    static VideoOverlayView videoInView(FolioActivity activity, int millis) throws Exception {
        final VideoOverlayView video = findView(activity, VideoOverlayView.class);
        waitUntil("the video is in view", () -> video.isShown()
                && video.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW);
        // The player is prepared with the overlay's uri, so it gets the duration given here.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(activity, video.getData().uri), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return video;
    }

    /** What the screen does once a video's texture view is on it: hands it a surface. */
    static void showSurface(CustomVideoView video) throws Exception {
        final TextureView[] texture = new TextureView[1];
        // The assignment inside the lambda keeps the texture view found for the line below.
        waitUntil("the video has a texture view", () -> (texture[0] = findView(video, TextureView.class)) != null);
        // The surface is sized to the video view; settle then runs the work this posts.
        texture[0].getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), video.getWidth(), video.getHeight());
        settle();
    }

    /** The free folio with its first article moved on to its last page, where the map and the spin are. */
    static FolioActivity openWelcomeSecondPage() throws Exception {
        final FolioActivity activity = ReaderTestSupport.open("free");
        // The gallery wait makes sure the first article has loaded before it is moved.
        waitForGallery(activity);
        final NavigationController navigation = ReaderTestSupport.field(activity, "_navigationController");
        final FolioViewModel viewModel = ReaderTestSupport.field(activity, "_viewModel");
        // LAST places the first article on its last page.
        ReaderTestSupport.onUiThread(activity, () -> navigation.setArticlePosition(
                viewModel.getCurrentFolio().getArticles().get(0), NavigationController.ArticleBoundary.LAST));
        waitUntil("the spin is in view", () -> {
            ImageSequenceOverlayView spin = findView(activity, ImageSequenceOverlayView.class);
            return spin != null && spin.isShown()
                    && spin.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
        });
        return activity;
    }

    /**
     * Returns the first ScrollView2D sized 600 by 300, or null while none is laid out.
     */
    static ScrollView2D findMap(FolioActivity activity) {
        for (ScrollView2D view : findViews(activity.getWindow().getDecorView(), ScrollView2D.class)) {
            if (view.getWidth() == 600 && view.getHeight() == 300) {
                return view;
            }
        }
        return null;
    }

    /** Which of the spin's pictures the overlay draws, -1 for none. */
    static int shownFrame(ImageSequenceOverlayView spin) {
        Bitmap shown = ReaderTestSupport.draw(spin);
        for (int i = 0; i < 3; i++) {
            if (ReaderTestSupport.likeness(shown, ReaderTestSupport.picture("free/welcome/spin" + (i + 1) + ".png")) == 81) {
                return i;
            }
        }
        return -1;
    }

    static MultiStateOverlayView waitForGallery(final FolioActivity activity) throws Exception {
        // Ready once the gallery is focused and shows a single state, with exactly two dots, the
        // first pressed and the second shown.
        waitUntil("the slideshow shows its first state", () -> {
            MultiStateOverlayView gallery = findView(activity, MultiStateOverlayView.class);
            return gallery != null && gallery.getLifecycleDelegate().isFocused() && shownState(gallery) != null
                    && galleryButtons(activity).size() == 2 && galleryButtons(activity).get(0).isPressed()
                    && galleryButtons(activity).get(1).isShown();
        });
        return findView(activity, MultiStateOverlayView.class);
    }

    /**
     * Filters on the id prefix "gallery/button" and keeps the order findViews returns, which is
     * what the tests' dots.get(0) and dots.get(1) rely on.
     */
    static List<ButtonOverlayView> galleryButtons(FolioActivity activity) {
        List<ButtonOverlayView> buttons = new ArrayList<ButtonOverlayView>();
        for (ButtonOverlayView button : findViews(activity.getWindow().getDecorView(), ButtonOverlayView.class)) {
            if (button.getData().id.startsWith("gallery/button")) {
                buttons.add(button);
            }
        }
        return buttons;
    }

    /** The state on show: the one state view left visible. */
    static String shownState(MultiStateOverlayView overlay) {
        // Returns null when no state is visible, and also when more than one is, such as while two
        // overlap in a fade, so waits keep polling.
        String shown = null;
        for (StateView state : findViews(overlay, StateView.class)) {
            if (state.getVisibility() == View.VISIBLE) {
                if (shown != null) {
                    return null;
                }
                shown = state.getName();
            }
        }
        return shown;
    }
}
