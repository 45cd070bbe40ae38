/*
 * Dagger binding that builds NetworkUtils from three other bindings. attach looks up the
 * SignalFactory, ConnectivityManager and Application bindings by fully qualified key,
 * getDependencies reports all three as constructor dependencies, and get resolves each and passes
 * them to the constructor in that order.
 */
package com.ixvevo.android.discover.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.NetworkUtils", "members/com.ixvevo.android.discover.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each binding is requested by its type's fully qualified name; NetworkUtils.class is passed
    // as the class that requires it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into getBindings only, because NetworkUtils takes its dependencies through the
    // constructor and has no injected members.
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // attach must have run first, otherwise these binding fields are still null.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}
