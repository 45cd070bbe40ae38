/*
 * Dagger binding that builds ConfigService by constructor injection. attach resolves the parser
 * and HTTP-helper bindings by key, getDependencies reports them to the object graph, and get
 * constructs an instance from both.
 */
package com.ixvevo.android.discover.configuration;

import com.ixvevo.android.discover.utils.HttpUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.configuration.ConfigService}.
 */
public final class ConfigService$$InjectAdapter extends Binding<ConfigService>
        implements Provider<ConfigService> {
    private Binding<ConfigXmlParser> configParser;
    private Binding<HttpUtils> httpUtils;

    public ConfigService$$InjectAdapter() {
        // The true flag marks the binding as a singleton, which matches the @Singleton annotation
        // on ConfigService.
        super("com.ixvevo.android.discover.configuration.ConfigService", "members/com.ixvevo.android.discover.configuration.ConfigService", true, ConfigService.class);
    }

    @Override
    public void attach(Linker linker) {
        configParser = (Binding<ConfigXmlParser>) linker.requestBinding("com.ixvevo.android.discover.configuration.ConfigXmlParser", ConfigService.class);
        httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.HttpUtils", ConfigService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(configParser);
        getBindings.add(httpUtils);
    }

    @Override
    public ConfigService get() {
        // attach must run before get; otherwise both binding fields are still null.
        return new ConfigService(configParser.get(), httpUtils.get());
    }

}
