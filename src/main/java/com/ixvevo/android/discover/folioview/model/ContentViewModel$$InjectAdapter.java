/*
 * Gives Dagger members injection for ContentViewModel. attach looks up the SignalFactory binding
 * through the linker, and getDependencies reports it as a members dependency. injectMembers then
 * copies its value into the object's _signalFactory field, so attach must run first.
 */
package com.ixvevo.android.discover.folioview.model;

import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // The null provide key means this binding only fills fields and never constructs the abstract
    // class.
    super(null, "members/com.ixvevo.android.discover.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(ContentViewModel object) {
    object._signalFactory = _signalFactory.get();
  }
}
