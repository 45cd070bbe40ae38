/*
 * Executor that runs tasks through a bound Android service and binds to it on first use. While no
 * service is bound, execute queues each task and starts a single bind. Once the service is bound,
 * tasks go straight to the service's own executor and are recorded as running.
 */
package com.ixvevo.android.discover.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;

public final class AndroidServiceExecutor implements Executor {

    private Set<Runnable> _runningTasks;

    private BlockingQueue<Runnable> _queue;

    private Context _context;

    private ServiceConnection _serviceConnection;

    private AndroidService _service;

    /**
     * Set once a bind has started, so execute calls made while waiting only queue their task
     * instead of binding again.
     */
    private boolean _connecting;

    @Override
    public synchronized void execute(final Runnable r) {

        if (_service != null) {

            _runningTasks.add(r);
            _service.execute(r);

        } else {

            _queue.add(r);

            if (!_connecting) {

                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService() {

        if (_service == null) {

            final Intent intent = new Intent(_context, AndroidService.class);

            // bindService returns false when the service cannot be bound; this becomes an
            // IllegalStateException that propagates out of execute.
            if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE)) {
                throw new IllegalStateException("Unable to bind to background service!");
            }

            _connecting = true;
        }
    }

    public static final class AndroidService extends Service {

        public class Binder extends android.os.Binder {
        }

        private Binder _binder;

        private Executor _executor;

        @Override
        public IBinder onBind(final Intent intent) {
            return _binder;
        }

        public void execute(final Runnable r) {
            _executor.execute(r);
        }
    }
}
