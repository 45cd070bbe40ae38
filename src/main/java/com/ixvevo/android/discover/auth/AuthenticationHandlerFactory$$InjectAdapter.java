/*
 * Dagger binding for the singleton AuthenticationHandlerFactory, whose only dependency is its
 * LibraryModel field. attach resolves that dependency, getDependencies declares it for members
 * injection, and get constructs the factory and then fills the field.
 */
package com.ixvevo.android.discover.auth;

import com.ixvevo.android.discover.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.auth.AuthenticationHandlerFactory}.
 */
@SuppressWarnings("all")
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching the factory's @Singleton annotation.
    super("com.ixvevo.android.discover.auth.AuthenticationHandlerFactory", "members/com.ixvevo.android.discover.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    // attach must have run first. The model is resolved through its own binding at injection time.
    object._libraryModel = _libraryModel.get();
  }

}
