/*
 * Fills the static SignalFactory field of SignalingHashMap: attach requests the SignalFactory
 * binding from Dagger's linker, and inject stores its instance. Both must run before the first
 * SignalingHashMap is built, because its constructor calls that factory.
 */
package com.ixvevo.android.discover.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SignalingHashMap$$StaticInjection extends StaticInjection {

  private Binding<com.ixvevo.android.discover.signal.SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<com.ixvevo.android.discover.signal.SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", com.ixvevo.android.discover.signal.collection.SignalingHashMap.class);
  }

  @Override
  public void inject() {
    com.ixvevo.android.discover.signal.collection.SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
