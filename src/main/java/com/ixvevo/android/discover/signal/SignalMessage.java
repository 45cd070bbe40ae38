/*
 * Pairs a message payload with the object that sent it; both are set at construction and only read
 * afterwards.
 */
package com.ixvevo.android.discover.signal;

public class SignalMessage<T> {

    private T _data;

    private Object _sender;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    public T getData() {
        return _data;
    }

    public Object getSender() {
        return _sender;
    }
}
