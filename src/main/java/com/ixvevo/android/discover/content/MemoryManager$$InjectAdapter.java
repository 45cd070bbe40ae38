/*
 * Dagger binding that builds MemoryManager and injects two of its fields. attach resolves
 * SignalFactory, DeviceUtils and ThreadUtils by key. getDependencies lists SignalFactory as a
 * construction dependency and the other two as member-injection dependencies. get passes the
 * SignalFactory instance to the constructor and then calls injectMembers, so attach must run
 * before get.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MemoryManager>} which also injects members.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    super("com.ixvevo.android.discover.content.MemoryManager", "members/com.ixvevo.android.discover.content.MemoryManager", true, MemoryManager.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  @Override public MemoryManager get() {
    // The constructor also injects itself from the application graph and reads _deviceUtils, so
    // these fields are already set before injectMembers assigns them again.
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}
