/*
 * Dagger binding that builds ViewControllerFactory with its no-argument constructor and then fills
 * its three package-private fields. The linker must call attach first, which resolves the
 * SignalFactory, FolioViewUtils and SettingsService bindings. getDependencies reports these
 * bindings. get constructs an instance and passes it to injectMembers, which copies one value from
 * each binding into the matching field.
 */
package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that constructs and injects {@link ViewControllerFactory}.
 */
public final class ViewControllerFactory$$InjectAdapter extends Binding<ViewControllerFactory> implements MembersInjector<ViewControllerFactory>, Provider<ViewControllerFactory> {
    /**
     * These fields stay null until attach runs, and injectMembers reads all three of them.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewUtils> _folioViewUtils;
    private Binding<SettingsService> _settingsService;

    public ViewControllerFactory$$InjectAdapter() {
        super("com.ixvevo.android.discover.folioview.controller.ViewControllerFactory", "members/com.ixvevo.android.discover.folioview.controller.ViewControllerFactory", true, ViewControllerFactory.class);
    }
    @Override
    public void attach(Linker linker) {
        // The cast is unchecked, and the second argument names the class that needs the binding.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", ViewControllerFactory.class);
        _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", ViewControllerFactory.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", ViewControllerFactory.class);
    }
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All three go into the members set, not the get set, because the constructor takes no
        // arguments.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioViewUtils);
        injectMembersBindings.add(_settingsService);
    }
    @Override
    public ViewControllerFactory get() {
        ViewControllerFactory result = new ViewControllerFactory();
        injectMembers(result);
        return result;
    }
    @Override
    public void injectMembers(ViewControllerFactory object) {
        object._signalFactory = _signalFactory.get();
        object._folioViewUtils = _folioViewUtils.get();
        object._settingsService = _settingsService.get();
    }
}
