/*
 * Lets the Dagger graph create HttpUtils with its HttpUrlConnectionFactory field assigned. attach
 * requests the factory binding and getDependencies reports it, so the graph links it first. get
 * then builds the object and copies the factory into the field.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.net.HttpUrlConnectionFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link HttpUtils}'s dependencies.
 */
public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils>
    implements Provider<HttpUtils>, MembersInjector<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.HttpUtils", "members/com.ixvevo.android.discover.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>)linker.requestBinding("com.ixvevo.android.discover.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members set is filled, because the constructor takes no arguments and the factory
    // arrives by field injection.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }
}
