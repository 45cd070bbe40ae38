/*
 * Dagger binding for DpsWebViewClient that acts both as a provider and as a members injector for
 * its NetworkUtils and NavigationController fields. attach() resolves the two dependency bindings
 * by key from the linker and must run before get() or injectMembers(), which read them.
 * getDependencies() reports both as member-injection dependencies.
 */
package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient> implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<NavigationController> _navigationController;

  public DpsWebViewClient$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get() call returns a new
    // client.
    super("com.ixvevo.android.discover.webview.DpsWebViewClient", "members/com.ixvevo.android.discover.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override
  public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", DpsWebViewClient.class);
    _navigationController = (Binding<NavigationController>)linker.requestBinding("com.ixvevo.android.discover.folioview.controller.NavigationController", DpsWebViewClient.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_navigationController);
  }

  @Override
  public DpsWebViewClient get() {
    // The client is built with its no-argument constructor, then its fields are filled from the
    // linked bindings.
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
    object._navigationController = _navigationController.get();
  }

}
