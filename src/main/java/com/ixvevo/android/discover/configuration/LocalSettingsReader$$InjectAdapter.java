/*
 * Dagger binding that constructs LocalSettingsReader from the Android Context binding. attach
 * looks up the Context by key, getDependencies registers it, and get passes it to the constructor.
 */
package com.ixvevo.android.discover.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.configuration.LocalSettingsReader}.
 */
public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader>
        implements Provider<LocalSettingsReader> {
    private Binding<Context> context;

    public LocalSettingsReader$$InjectAdapter() {
        // The true flag makes this a singleton binding, so the graph keeps a single reader.
        super("com.ixvevo.android.discover.configuration.LocalSettingsReader", "members/com.ixvevo.android.discover.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
    }

    @Override
    public void attach(Linker linker) {
        context = (Binding<Context>) linker.requestBinding("android.content.Context", LocalSettingsReader.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(context);
    }

    @Override
    public LocalSettingsReader get() {
        // Valid only after attach has assigned the Context binding.
        return new LocalSettingsReader(context.get());
    }

}
