/*
 * Provides SettingsService instances to the dependency-injection graph. The linker calls attach
 * first to resolve bindings for the four constructor dependencies, and getDependencies then
 * reports them. Each get call builds a SettingsService from the current value of each of those
 * bindings.
 */
package com.ixvevo.android.discover.configuration;

import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SettingsService$$InjectAdapter extends Binding<SettingsService> implements Provider<SettingsService> {
  private Binding<ConfigService> configService;
  private Binding<LocalSettingsReader> localSettingsReader;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<NetworkUtils> networkUtils;

  public SettingsService$$InjectAdapter() {
    // The first two strings are the provide key and members key for SettingsService; the true flag
    // marks the binding as a singleton, matching the class's @Singleton annotation.
    super("com.ixvevo.android.discover.configuration.SettingsService", "members/com.ixvevo.android.discover.configuration.SettingsService", true, SettingsService.class);
  }

  @Override
  public void attach(Linker linker) {
    // All four fields stay null until attach runs, so get must not be called before linking.
    configService = (Binding<ConfigService>)linker.requestBinding("com.ixvevo.android.discover.configuration.ConfigService", SettingsService.class);
    localSettingsReader = (Binding<LocalSettingsReader>)linker.requestBinding("com.ixvevo.android.discover.configuration.LocalSettingsReader", SettingsService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>)linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", SettingsService.class);
    networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", SettingsService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are reported as get-dependencies and none as members-injection dependencies,
    // because SettingsService is only constructor-injected.
    getBindings.add(configService);
    getBindings.add(localSettingsReader);
    getBindings.add(backgroundExecutor);
    getBindings.add(networkUtils);
  }

  @Override
  public SettingsService get() {
    // The arguments are passed in the same order as the SettingsService constructor's parameters.
    SettingsService result = new SettingsService(configService.get(), localSettingsReader.get(), backgroundExecutor.get(), networkUtils.get());
    return result;
  }

}
