/*
 * Shows and hides the heads-up display (the action bar plus the system bars) for one activity.
 * After each show, it hides the display again after 3000 ms. The activity is held weakly, and each
 * method skips its activity work once the activity is gone. showHud starts the auto-hide timer,
 * and hideHud cancels it. The timer task simply calls hideHud, posted through the content view's
 * message queue.
 */
package com.ixvevo.android.discover.folioview.controller;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.model.Marketplace;
import com.ixvevo.android.discover.model.Folio;

import java.lang.ref.WeakReference;

public class HudViewController {

    /**
     * Held weakly so this controller does not keep a finished activity alive.
     */
    private final WeakReference<Activity> _activity;
    private final SettingsService _settingsService;
    /**
     * The pending auto-hide callback, or null when none is scheduled. It is changed only inside
     * the synchronized timer methods.
     */
    private Runnable _hudTimerTask = null;

    HudViewController(Activity activity, SettingsService settingsService) {
        if(activity == null) {
            throw new NullPointerException("Expected a non-null activity!");
        }
        _activity = new WeakReference<Activity>(activity);
        _settingsService = settingsService;
    }

    /**
     * Calls requestWindowFeature, which Android accepts only before the content view is set, so
     * this must run early in the activity's setup.
     */
    public void initWithFolio(Folio folio) {
        Activity activity = _activity.get();
        if(activity != null) {
            activity.requestWindowFeature(Window.FEATURE_ACTION_BAR);

            ActionBar actionBar = activity.getActionBar();
            // The up arrow is enabled for every marketplace except SAMSUNG.
            if (_settingsService.getMarketplace() != Marketplace.SAMSUNG){
                actionBar.setDisplayHomeAsUpEnabled(true);
            }

            actionBar.setTitle(folio.getMagazineTitle());
            actionBar.setSubtitle(folio.getFolioNumber());
        }
    }




    /**
     * Cancels any pending task first, so at most one auto-hide is scheduled. Repeated calls
     * restart the 3000 ms delay.
     */
    public synchronized void startHudTimer() {
        stopHudTimer();
        _hudTimerTask = new HudTimerTask(this);
        getContentView().postDelayed(_hudTimerTask, 3000);
    }

    public synchronized void stopHudTimer() {
        if (null != _hudTimerTask) {
            getContentView().removeCallbacks(_hudTimerTask);
            _hudTimerTask = null;
        }
    }


    @SuppressLint("InlinedApi")
    public void hideHud() {
        Activity activity = _activity.get();
        if(activity != null) {
            activity.getActionBar().hide();
        }

        View contentView = getContentView();
        if(contentView != null) {
            // KitKat and later use immersive flags that also hide the navigation bar. Versions
            // after 4.0.3 but before KitKat hide only the status bar, and older releases hide only
            // the action bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentView
                        .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE |
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                View.SYSTEM_UI_FLAG_IMMERSIVE);

                // FLAG_FULLSCREEN is added to the window only while it has focus.
                if (activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_FULLSCREEN);
                if(activity.hasWindowFocus()) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            // Cancels the timer so a pending task does not fire after a manual hide. When the task
            // itself calls hideHud, this clears the field.
            stopHudTimer();
        }
    }

    @SuppressLint("InlinedApi")
    public void showHud() {
        Activity activity = _activity.get();
        if(activity != null) {
            activity.getActionBar().show();
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }

        View contentView = getContentView();
        if(contentView != null) {
            // The LAYOUT_* flags stay set while the bars reappear, so the content keeps its
            // full-screen layout instead of shifting.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                contentView
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }

            // Every successful show schedules an automatic hide.
            startHudTimer();
        }
    }

    public boolean hudIsVisible() {
        Activity activity = _activity.get();
        // Reflects only the action bar's state, and is false once the activity is gone.
        return activity != null ? activity.getActionBar().isShowing() : false;
    }

    /**
     * Returns null once the activity has been collected.
     */
    private View getContentView() {
        Activity activity = _activity.get();
        return activity == null ? null : activity.findViewById(android.R.id.content);
    }

    /**
     * Being a static nested class, it holds only the controller, so the activity is reached solely
     * through the weak reference.
     */
    static final class HudTimerTask implements Runnable {
        private final HudViewController _controller;

        HudTimerTask( HudViewController controller ) {
            _controller = controller;
        }

        @Override
        public void run() {
            _controller.hideHud();
        }
    }
}
