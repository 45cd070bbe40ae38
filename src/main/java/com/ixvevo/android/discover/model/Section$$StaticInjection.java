/*
 * Fills Section's static PersistenceManager from the Dagger graph: attach resolves the binding
 * first, then inject assigns the provided instance to Section._persistenceManager, which
 * Section.getDao needs before it is first called.
 */
package com.ixvevo.android.discover.model;

import com.ixvevo.android.discover.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Section$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", Section.class);
  }

  @Override
  public void inject() {
      Section._persistenceManager = _persistenceManager.get();
  }
}
