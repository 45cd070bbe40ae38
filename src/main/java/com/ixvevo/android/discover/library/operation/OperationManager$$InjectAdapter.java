package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} constructors and and {@code @Inject} members.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
  /**
   * Binding for the constructor's BackgroundExecutor parameter.
   */
  private Binding<BackgroundExecutor> executor;

  public OperationManager$$InjectAdapter() {
    // The true flag marks this binding as a singleton, matching @Singleton on OperationManager.
    super("com.ixvevo.android.discover.library.operation.OperationManager", "members/com.ixvevo.android.discover.library.operation.OperationManager", true, OperationManager.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Resolved when the graph links, before get() is ever called.
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", OperationManager.class);
  }

  /**
   * Used internally to gather the complete list of dependencies of this
   * binding (for example, by {@link dagger.ObjectGraph#validate}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to getBindings because the executor is a constructor argument, needed before any
    // instance exists.
    getBindings.add(executor);
  }

  /**
   * Returns an instance created and injected.
   */
  @Override public OperationManager get() {
    // All dependencies arrive through the constructor; no fields are injected afterwards.
    return new OperationManager(executor.get());
  }

}
