/*
 * Dagger binding that supplies PersistenceUtils through its no-argument constructor and asks the
 * linker for no dependencies.
 */
package com.ixvevo.android.discover.library.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated constructors.
 */
public final class PersistenceUtils$$InjectAdapter extends Binding<PersistenceUtils> implements Provider<PersistenceUtils> {

  public PersistenceUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on the class.
    super("com.ixvevo.android.discover.library.operation.PersistenceUtils", "members/com.ixvevo.android.discover.library.operation.PersistenceUtils", true, PersistenceUtils.class);
  }

  /**
   * Returns an instance created and injected.
   */
  @Override public PersistenceUtils get() {
    return new PersistenceUtils();
  }

}
