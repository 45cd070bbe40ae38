/*
 * Runs a Looper-based thread that executes posted Runnables one at a time, in the order they were
 * posted. Its creator passes a lock object and waits on it; run() installs the handler, sets the
 * ready flag and notifies that object before entering the loop.
 */
package com.ixvevo.android.discover.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread {
    private boolean _ready = false;
    private Handler _handler = null;
    private Object _readySignal = null;

    public MuPdfWorkerThread(Object readySignal) {
        this._readySignal = readySignal;
    }

    public synchronized boolean isReady() {
        return _ready;
    }

    /**
     * A post made before run() has created the handler is dropped, with only an error log.
     */
    public synchronized void post(Runnable runnable) {
        if (null == _handler) {
            DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
        } else {
            final Message msg = _handler.obtainMessage();
            msg.what = 0;
            msg.obj = runnable;
            _handler.sendMessage(msg);
        }
    }

    public void run() {
        setName("MuPdfWorkerThread");
        Looper.prepare();
        // Created after Looper.prepare(), so the handler is bound to this thread's looper.
        _handler = new Handler() {
            public void handleMessage(Message msg) {
                switch(msg.what) {
                    case 0:
                        Runnable runnable = (Runnable)msg.obj;
                        runnable.run();
                        break;
                }
            }
        };

        // The flag is set before notify, so the waiting thread's readiness check sees true when it
        // wakes.
        _ready = true;
        synchronized(_readySignal) {
            _readySignal.notify();
        }
        // Blocks for the rest of the thread's life, dispatching posted messages.
        Looper.loop();
    }
}
