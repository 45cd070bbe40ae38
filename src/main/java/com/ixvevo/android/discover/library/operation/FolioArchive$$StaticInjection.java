/*
 * Fills FolioArchive's static PersistenceManager field: attach looks up the binding, and inject
 * writes its value into the static field. Both must run before FolioArchive.getDao first needs
 * that manager.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This code is generated using dagger's tool. Please don't modify it manually.
 */
public final class FolioArchive$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", FolioArchive.class);
  }

  @Override
  public void inject() {
    FolioArchive._persistenceManager = _persistenceManager.get();
  }
}
