/*
 * Each test opens the paid sample folio and waits until the card is focused on its "front" state
 * with the flip button shown. It then changes the card's state either by tapping the button or by
 * running an action on the card from a background thread through execute. The visible state is
 * read with OverlayJobsTest.shownState, and tearDown resets the shared application state between
 * tests.
 */
package com.ixvevo.android.discover.content.overlays;

import static com.ixvevo.android.discover.content.ReaderTestSupport.findView;
import static com.ixvevo.android.discover.content.ReaderTestSupport.findViews;
import static com.ixvevo.android.discover.content.ReaderTestSupport.idleFor;
import static com.ixvevo.android.discover.content.ReaderTestSupport.tap;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitUntil;
import static com.ixvevo.android.discover.content.ReaderTestSupport.waitWithin;
import static com.ixvevo.android.discover.content.overlays.OverlayJobsTest.shownState;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixvevo.android.discover.TestApplicationState;
import com.ixvevo.android.discover.content.ReaderTestSupport;
import com.ixvevo.android.discover.content.overlays.binding.IOverlayActionTarget;
import com.ixvevo.android.discover.foliomodel.NextStateOverlayAction;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OverlayAction;
import com.ixvevo.android.discover.foliomodel.ResetOverlayAction;
import com.ixvevo.android.discover.folioview.FolioActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The state rules of a multi-state overlay, on the card of the paid sample folio (two states,
 * front by default, circular) and its flip button (next state).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w768dp-h1024dp-port-mdpi")
public class MultiStateOverlayViewTest {

    /**
     * Set in setUp once the wait has seen both overlays; each test uses them after that.
     */
    private FolioActivity _activity;
    private MultiStateOverlayView _card;
    private ButtonOverlayView _flip;

    @Before
    public void setUp() throws Exception {
        _activity = ReaderTestSupport.open("paid");
        // Taps and actions only make sense once the card is focused on its default state; before
        // that findView can still return null, which the lambda checks.
        waitUntil("the card shows its default state and the flip button shows", () -> {
            MultiStateOverlayView card = findView(_activity, MultiStateOverlayView.class);
            // The list check comes first, so isShown is only called on the button once one exists
            // in the window.
            return card != null && card.getLifecycleDelegate().isFocused() && "front".equals(shownState(card))
                    && !findViews(_activity.getWindow().getDecorView(), ButtonOverlayView.class).isEmpty()
                    && findView(_activity, ButtonOverlayView.class).isShown();
        });
        // Looked up again after the wait, since the lambda's local cannot leave it.
        _card = findView(_activity, MultiStateOverlayView.class);
        _flip = findView(_activity, ButtonOverlayView.class);
    }

    @After
    public void tearDown() throws Exception {
        TestApplicationState.reset();
    }

    @Test
    public void nextStateWrapsWhenCircular() throws Exception {
        // The card is circular, so from front the first tap gives back and the second wraps round
        // to front.
        tap(_activity, _flip);
        waitWithin("the back shows", 1000, () -> "back".equals(shownState(_card)));

        tap(_activity, _flip);
        waitWithin("the front shows again", 1000, () -> "front".equals(shownState(_card)));
    }

    @Test
    public void nextStateStopsAtTheEndWhenNotCircular() throws Exception {
        // Clearing the flag on the card's live data turns wrapping off before the first tap, so
        // the second tap starts from the last of the two states.
        _card.getData().circularViewEnabled = false;
        tap(_activity, _flip);
        waitWithin("the back shows", 1000, () -> "back".equals(shownState(_card)));

        tap(_activity, _flip);
        // Nothing is meant to change, so no wait could prove it; the looper is settled and idled
        // for the same second the other checks allow, and only then is the state asserted.
        ReaderTestSupport.settle();
        idleFor(1000);
        assertEquals("back", shownState(_card));
    }

    @Test
    public void nextStateWithStopAtEndStopsAtTheEndThoughCircular() throws Exception {
        tap(_activity, _flip);
        waitWithin("the back shows", 1000, () -> "back".equals(shownState(_card)));

        // stopAtEnd should keep the card on back, its last state, even though the card itself
        // wraps; the action must still report done rather than cancel.
        NextStateOverlayAction next = new NextStateOverlayAction(true);
        next.stopAtEnd = true;
        Delegate delegate = execute(next);

        assertTrue(delegate.done);
        assertEquals("back", shownState(_card));
    }

    @Test
    public void resetGoesToTheDefaultState() throws Exception {
        tap(_activity, _flip);
        waitWithin("the back shows", 1000, () -> "back".equals(shownState(_card)));

        // From back, reset must return to front, the default, and report done.
        Delegate delegate = execute(new ResetOverlayAction());

        assertTrue(delegate.done);
        assertEquals("front", shownState(_card));
    }

    /** Runs the action on the card as the binding service's task does, on a background thread. */
    private Delegate execute(final OverlayAction action) throws Exception {
        final Delegate delegate = new Delegate();
        // The thread is joined before the wait, so executeAction has returned; done or cancel may
        // still come later from another thread, which is why the flags are polled for up to a
        // second.
        Thread thread = new Thread(() -> _card.executeAction(action, delegate, OnEventOverlayBinding.Type.CLICK));
        thread.start();
        thread.join();
        waitWithin("the action is done", 1000, () -> delegate.done || delegate.canceled);
        return delegate;
    }

    /**
     * Records which of the two callbacks ran; the fields are volatile because they may be set on
     * the action's thread and read on the test thread.
     */
    private static final class Delegate implements IOverlayActionTarget.ExecutionDelegate {
        volatile boolean done;
        volatile boolean canceled;

        @Override
        public void done() {
            done = true;
        }

        @Override
        public void cancel() {
            canceled = true;
        }
    }
}
