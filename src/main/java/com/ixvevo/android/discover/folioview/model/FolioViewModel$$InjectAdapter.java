/*
 * Builds FolioViewModel instances for Dagger by constructor injection. attach resolves bindings
 * for OverlayBindingActionService and SignalFactory, and getDependencies lists both as bindings
 * that get needs. get passes their current values to the FolioViewModel constructor. attach has to
 * run first, or get reads null bindings.
 */
package com.ixvevo.android.discover.folioview.model;

import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // The true flag marks this binding as a singleton, in line with the class's @Singleton
    // annotation, so one shared instance is handed out; the members-only ContentViewModel binding
    // passes false.
    super("com.ixvevo.android.discover.folioview.model.FolioViewModel", "members/com.ixvevo.android.discover.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", FolioViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override public FolioViewModel get() {
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }
}
