package com.ixvevo.android.discover.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link SignalFactory}.
 * Note that this binding is a singleton.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {
    public SignalFactory$$InjectAdapter() {
        // The true flag makes this binding a singleton. There are no injected members, so get()
        // needs no attach step.
        super("com.ixvevo.android.discover.signal.SignalFactory", "members/com.ixvevo.android.discover.signal.SignalFactory", true, SignalFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SignalFactory get() {
        SignalFactory result = new SignalFactory();
        return result;
    }
}
