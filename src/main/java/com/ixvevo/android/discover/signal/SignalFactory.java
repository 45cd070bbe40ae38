/*
 * Creates signals whose handlers are kept in a weak map under a lock. dispatch copies the
 * handlers, drops the one-shot ones, and then calls each handler with the value outside the lock.
 */
package com.ixvevo.android.discover.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SignalFactory {

    @Inject
    public SignalFactory() {
        //Purposely do nothing
    }

    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<T>();
    }

    public static class SignalImpl<T> implements Signal<T> {

        /**
         * Keys are held weakly, so a handler that nothing else references can be collected and
         * will silently stop receiving. The Boolean is true for one-shot handlers, and adding a
         * handler again overwrites its flag.
         */
        private WeakHashMap<Handler<T>, Boolean> _listeners;

        private SignalImpl() {
            _listeners = new WeakHashMap<Handler<T>, Boolean>();
        }

        @Override
        public void add(final Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, false);
            }
        }

        @Override
        public void addOnce(final Handler<T> handler) {
            synchronized (this) {
                _listeners.put(handler, true);
            }
        }

        @Override
        public void remove(Handler<T> handler) {
            synchronized (this) {
                _listeners.remove(handler);
            }
        }

        @Override
        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        public void dispatch(T value) {

            final List<Handler<T>> listenersToDispatchTo = new ArrayList<Handler<T>>();

            synchronized (this) {

                // Handlers are called in hash map order, not in the order they were added.
                for (final Iterator<Map.Entry<Handler<T>, Boolean>> itr = _listeners.entrySet().iterator();
                    itr.hasNext(); ) {

                    final Map.Entry<Handler<T>, Boolean> entry = itr.next();
                    listenersToDispatchTo.add(entry.getKey());

                    // handlers added with addOnce are dropped after their first dispatch
                    if (entry.getValue()) {

                        itr.remove();
                    }
                }
            }

            // Calling handlers outside the lock lets them add or remove handlers, even on this
            // signal, without changing the map during iteration; such changes take effect from the
            // next dispatch.
            for (final Handler<T> handler : listenersToDispatchTo) {
                handler.onDispatch(value);
            }
        }
    }
}
