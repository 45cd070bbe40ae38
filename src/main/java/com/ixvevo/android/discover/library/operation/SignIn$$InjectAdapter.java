/*
 * Dagger members injector for SignIn. attach resolves the AuthenticationProvider and LibraryModel
 * bindings plus Operation's members binding. injectMembers sets both fields, then lets the
 * supertype binding inject the inherited ones. There is no get method, because SignIn is built
 * through its three-argument constructor rather than by this binding.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link SignIn}'s members.
 */
public final class SignIn$$InjectAdapter
    extends Binding<SignIn>
    implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // A null provide key means this binding only injects members and never constructs a SignIn.
    super(null, "members/com.ixvevo.android.discover.library.operation.SignIn", false, SignIn.class);
  }

  @Override public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationProvider", SignIn.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", SignIn.class);
    // The superclass members binding is requested without requiring it to declare injections and
    // is marked as a library binding.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", SignIn.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings are reported as members-injection dependencies so the linker resolves
    // them before injectMembers runs.
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    supertype.injectMembers(object);
  }

}
