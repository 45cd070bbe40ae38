/*
 * Lets Dagger create and member-inject Subscription objects. attach resolves bindings for
 * SignalFactory and LibraryModel, and getDependencies lists both as members dependencies. get
 * builds a Subscription with its no-argument constructor and then runs injectMembers, which writes
 * each provided instance straight into the object's _signalFactory and _libraryModel fields.
 * attach has to run before get or injectMembers, because both binding fields are null until it
 * does.
 */
package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Subscription$$InjectAdapter extends Binding<Subscription> implements MembersInjector<Subscription>, Provider<Subscription> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<LibraryModel> _libraryModel;

  public Subscription$$InjectAdapter() {
    super("com.ixvevo.android.discover.model.Subscription", "members/com.ixvevo.android.discover.model.Subscription", false, Subscription.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", Subscription.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", Subscription.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_libraryModel);
  }

  @Override public Subscription get() {
    Subscription result = new Subscription();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Subscription object) {
    // Assigns the fields directly, so Subscription must keep them visible to this package.
    object._signalFactory = _signalFactory.get();
    object._libraryModel = _libraryModel.get();
  }

}
