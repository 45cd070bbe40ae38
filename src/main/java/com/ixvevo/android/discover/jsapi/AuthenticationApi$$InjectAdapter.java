/*
 * Dagger 1 binding that supplies the single AuthenticationApi of the object graph. attach must run
 * first: it resolves the AuthenticationProvider binding and the JsApiService members binding, and
 * getDependencies reports both. get then constructs AuthenticationApi with the provider and
 * applies the superclass member injection before returning it.
 */
package com.ixvevo.android.discover.jsapi;

import com.ixvevo.android.discover.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link com.ixvevo.android.discover.jsapi.AuthenticationApi}.
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi>
    implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {

  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    // true marks the binding as singleton, matching the @Singleton annotation on
    // AuthenticationApi.
    super("com.ixvevo.android.discover.jsapi.AuthenticationApi",
        "members/com.ixvevo.android.discover.jsapi.AuthenticationApi", /* singleton = */ true,
        AuthenticationApi.class);
  }

  @Override public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding(
        "com.ixvevo.android.discover.auth.AuthenticationProvider", AuthenticationApi.class);
    // The members-only key with mustHaveInjections false lets linking succeed even if JsApiService
    // has no injected fields.
    supertype = (Binding<JsApiService>) linker.requestBinding(
        "members/com.ixvevo.android.discover.jsapi.JsApiService", AuthenticationApi.class,
        /* mustHaveInjections = */ false, /* library = */ true);
  }

  @Override public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembers) {
    get.add(authenticationProvider);
    injectMembers.add(supertype);
  }

  @Override public AuthenticationApi get() {
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(AuthenticationApi object) {
    supertype.injectMembers(object);
  }

}
