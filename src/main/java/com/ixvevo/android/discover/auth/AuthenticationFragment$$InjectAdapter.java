/*
 * Dagger binding that supplies the six injected collaborators of an AuthenticationFragment. The
 * linker first calls attach, which resolves one binding per dependency by its key. getDependencies
 * reports all six as members-injection dependencies. injectMembers then copies each binding's
 * value into the fragment's package-private fields. get builds a fragment and injects it in one
 * step.
 */
package com.ixvevo.android.discover.auth;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.ixvevo.android.discover.auth.AuthenticationFragment}.
 */
@SuppressWarnings("all")
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment> implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
  /**
   * Each field holds the resolved binding for one dependency. They stay null until attach runs, so
   * attach must come before getDependencies or injectMembers.
   */
  private Binding<LibraryModel> _libraryModel;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public AuthenticationFragment$$InjectAdapter() {
    // The false flag marks the fragment as not singleton, so each get yields a new fragment.
    super("com.ixvevo.android.discover.auth.AuthenticationFragment", "members/com.ixvevo.android.discover.auth.AuthenticationFragment", false, AuthenticationFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names the dependency by its fully qualified key and records the fragment class
    // as the type that requires it.
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", AuthenticationFragment.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", AuthenticationFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", AuthenticationFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ixvevo.android.discover.utils.ExternalIntentHandler", AuthenticationFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All six go into the members-injection set and none into the get set, because the fragment
    // receives them through fields, not through its constructor.
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override
  public AuthenticationFragment get() {
    AuthenticationFragment result = new AuthenticationFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationFragment object) {
    // Each get here resolves the bound value at injection time, so the two @Singleton factories
    // are shared across fragments.
    object._libraryModel = _libraryModel.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}
