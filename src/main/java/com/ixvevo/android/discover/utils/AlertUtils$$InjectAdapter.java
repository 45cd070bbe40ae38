/*
 * Builds AlertUtils by field injection: get calls the no-argument constructor, then injectMembers
 * fills the preference, network and thread helpers from bindings resolved in attach. Because it is
 * also a MembersInjector, injectMembers can fill an instance created elsewhere. attach must run
 * before get or injectMembers, since both read the binding fields.
 */
package com.ixvevo.android.discover.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 *
 * This class is public for Dagger's internal implementation.
 * It should not be otherwise depended on.
 *
 * @see Binding
 */
public final class AlertUtils$$InjectAdapter extends Binding<com.ixvevo.android.discover.utils.AlertUtils> implements MembersInjector<com.ixvevo.android.discover.utils.AlertUtils>, Provider<com.ixvevo.android.discover.utils.AlertUtils> {
  private Binding<com.ixvevo.android.discover.utils.PreferencesService> _preferencesService;
  private Binding<com.ixvevo.android.discover.utils.NetworkUtils> _networkUtils;
  private Binding<com.ixvevo.android.discover.utils.concurrent.ThreadUtils> _threadUtils;

  public AlertUtils$$InjectAdapter() {
    // The two keys let the linker find this binding both as a provider of AlertUtils and as its
    // members injector.
    super("com.ixvevo.android.discover.utils.AlertUtils", "members/com.ixvevo.android.discover.utils.AlertUtils", true, com.ixvevo.android.discover.utils.AlertUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _preferencesService = (Binding<com.ixvevo.android.discover.utils.PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", com.ixvevo.android.discover.utils.AlertUtils.class);
    _networkUtils = (Binding<com.ixvevo.android.discover.utils.NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", com.ixvevo.android.discover.utils.AlertUtils.class);
    _threadUtils = (Binding<com.ixvevo.android.discover.utils.concurrent.ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", com.ixvevo.android.discover.utils.AlertUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are fields rather than constructor arguments, so they are listed as members-injection
    // dependencies and getBindings stays empty.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public com.ixvevo.android.discover.utils.AlertUtils get() {
    com.ixvevo.android.discover.utils.AlertUtils result = new com.ixvevo.android.discover.utils.AlertUtils();
    // Without this call the three fields stay null, and warnUserIfMeteredConnectionBeforeDownload
    // would fail on its first preference read.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.ixvevo.android.discover.utils.AlertUtils object) {
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
