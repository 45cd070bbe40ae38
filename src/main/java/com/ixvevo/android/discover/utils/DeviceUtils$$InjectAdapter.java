/*
 * Dagger binding that constructs DeviceUtils and then fills its two injected fields, the
 * SharedPreferencesFactory and the Resources. attach must run before get or injectMembers, because
 * it is where the two dependency bindings are requested from the linker; until then both binding
 * fields are null.
 */
package com.ixvevo.android.discover.utils;

import android.content.res.Resources;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.ixvevo.android.discover.utils.DeviceUtils}' constructor and members.
 */
@SuppressWarnings("unchecked")
public final class DeviceUtils$$InjectAdapter extends Binding<com.ixvevo.android.discover.utils.DeviceUtils> implements MembersInjector<com.ixvevo.android.discover.utils.DeviceUtils>, Provider<com.ixvevo.android.discover.utils.DeviceUtils> {

  public DeviceUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.DeviceUtils", "members/com.ixvevo.android.discover.utils.DeviceUtils", true, com.ixvevo.android.discover.utils.DeviceUtils.class);
  }


  @Override
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified type name, with DeviceUtils given as the class
    // that requires them.
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", com.ixvevo.android.discover.utils.DeviceUtils.class);
    _resources = (Binding<Resources>) linker.requestBinding("android.content.res.Resources", com.ixvevo.android.discover.utils.DeviceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies go into the members set rather than getBindings because the constructor
    // takes no arguments; they are needed only for field injection.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_resources);
  }

  @Override
  public com.ixvevo.android.discover.utils.DeviceUtils get() {
    com.ixvevo.android.discover.utils.DeviceUtils result = new com.ixvevo.android.discover.utils.DeviceUtils();
    // Fields are filled right after construction so the returned instance has both dependencies
    // set.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(com.ixvevo.android.discover.utils.DeviceUtils object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._resources = _resources.get();
  }

  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<Resources> _resources;

}
