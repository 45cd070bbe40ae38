package com.ixvevo.android.discover.utils.concurrent;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ThreadUtils {
    /**
     * Bound to the main looper, so posted runnables run on the UI thread whichever thread posts
     * them.
     */
    private static final Handler _uiHandler = new Handler(Looper.getMainLooper());

    @Inject
    public ThreadUtils() {
    }

    public static ThreadFactory getNamedThreadFactory(final String name) {
        return new ThreadFactory() {
            // Numbers threads per factory from 0, giving names such as
            // "BackgroundExecutor-Thread-0" and then "-1".
            private int count = 0;
            
            @Override
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setName(name + "-Thread-" + count++);
                return t;
            }
        };
    }

    /**
     * @return true if we're running on the UI thread
     */
    public boolean isMainThread() {
        // A thread without a looper has a null myLooper, so this gives false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Run the given runnable on the ui thread
     * 
     * @param runnable
     */
    public void runOnUiThread(Runnable runnable) {
        // On the UI thread the runnable finishes before this returns; from any other thread it is
        // only queued.
        if(Looper.getMainLooper() == Looper.myLooper()){
            // Already on the UI thread, run it directly
            runnable.run();
        }else{
            _uiHandler.post(runnable);
        }
    }

    /**
     * Post on the UI thread
     * @param runnable
     * @param delayMs
     * @param removePending
     */
    public void postOnUiThread(Runnable runnable, long delayMs, boolean removePending) {
        if (removePending) {
            // Drops earlier posts of this same instance, so repeated calls leave only one run
            // pending.
            _uiHandler.removeCallbacks(runnable);
        }
        // A delay of zero or less posts for the next pass of the loop.
        if (delayMs > 0) {
            _uiHandler.postDelayed(runnable, delayMs);
        } else {
            _uiHandler.post(runnable);
        }
    }
    
    /**
     * Post from a view
     * @param view to post from
     * @param runnable to run
     */
    public void post(View view, Runnable runnable){
        view.post(runnable);
    }

    /**
     * Remove posted runnable
     * @param runnable
     */
    public void removeUiThreadRunnable(Runnable runnable) {
        _uiHandler.removeCallbacks(runnable);
    }
}
