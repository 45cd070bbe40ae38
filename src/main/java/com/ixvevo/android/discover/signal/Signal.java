/*
 * Subscription contract for typed notifications: a handler is registered either permanently or for
 * one delivery, and can be removed.
 */
package com.ixvevo.android.discover.signal;

public interface Signal<T> {

    public interface Handler<T> {
        public void onDispatch(T value);
    }

    public void add(Handler<T> handler);

    public void addOnce(Handler<T> handler);

    public void remove(Handler<T> handler);

    public void removeAll();
}
