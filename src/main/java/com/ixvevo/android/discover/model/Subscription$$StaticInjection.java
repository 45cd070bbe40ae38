/*
 * Supplies Subscription's static PersistenceManager from the Dagger graph: attach resolves the
 * binding, then inject assigns the provided instance to Subscription._persistenceManager, so
 * inject relies on attach having run first.
 */
package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Subscription$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", Subscription.class);
  }

  @Override
  public void inject() {
      Subscription._persistenceManager = _persistenceManager.get();
  }
}
