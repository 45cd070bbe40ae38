/*
 * Dagger 1 binding for the singleton FolioPreviewProvider. attach looks up the bindings for its
 * three constructor arguments, getDependencies reports them so the graph can link them, and get
 * builds a new instance from their current values. attach must run before get, because the binding
 * fields start out null.
 */
package com.ixvevo.android.discover.library.preview;

import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioPreviewProvider$$InjectAdapter extends Binding<FolioPreviewProvider> implements Provider<FolioPreviewProvider> {
  private Binding<FolioPreviewProviderDependencyFactory> dependencyFactory;
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> executor;

  public FolioPreviewProvider$$InjectAdapter() {
    // The true argument marks this binding as a singleton, which matches the @Singleton annotation
    // on the class.
    super("com.ixvevo.android.discover.library.preview.FolioPreviewProvider", "members/com.ixvevo.android.discover.library.preview.FolioPreviewProvider", true, FolioPreviewProvider.class);
  }

  @Override
  public void attach(Linker linker) {
    dependencyFactory = (Binding<FolioPreviewProviderDependencyFactory>) linker.requestBinding("com.ixvevo.android.discover.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", FolioPreviewProvider.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(dependencyFactory);
    getBindings.add(signalFactory);
    getBindings.add(executor);
  }

  @Override
  public FolioPreviewProvider get() {
    // The arguments follow the order of the injected constructor: dependency factory, then signal
    // factory, then executor.
    return new FolioPreviewProvider(dependencyFactory.get(), signalFactory.get(), executor.get());
  }
}
