/*
 * Signal message that carries the previous value alongside the new one; the new value is stored as
 * the base message's data.
 */
package com.ixvevo.android.discover.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

    private T _oldValue;

    public ChangeSignalMessage(final T oldValue, final T newValue, final Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    public T getNewValue() {
        return getData();
    }

    public T getOldValue() {
        return _oldValue;
    }
}
