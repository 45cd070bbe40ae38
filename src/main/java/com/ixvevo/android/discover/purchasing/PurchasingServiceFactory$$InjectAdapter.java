/*
 * Dagger binding that builds PurchasingServiceFactory and fills its two injected fields. The
 * linker must call attach first, which resolves the settings and logging bindings. get then
 * constructs the factory and passes it through injectMembers, which copies each binding's current
 * value into the package-private fields. getDependencies reports both bindings as
 * members-injection dependencies so the graph can check them.
 */
package com.ixvevo.android.discover.purchasing;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.logging.LoggingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link PurchasingServiceFactory}.
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory> implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
    private Binding<SettingsService> _settingsService;
    private Binding<LoggingService> _loggingService;

    public PurchasingServiceFactory$$InjectAdapter() {
        // The arguments are the provide key, the members-injection key, the singleton flag set to
        // true, and the class that requires the binding.
        super("com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", "members/com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", true, PurchasingServiceFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", PurchasingServiceFactory.class);
        _loggingService = (Binding<LoggingService>) linker.requestBinding("com.ixvevo.android.discover.logging.LoggingService", PurchasingServiceFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go in the members set rather than the get set because the factory's constructor
        // takes no arguments, so they are needed only for field injection.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_loggingService);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PurchasingServiceFactory get() {
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        object._settingsService = _settingsService.get();
        object._loggingService = _loggingService.get();
    }

}
