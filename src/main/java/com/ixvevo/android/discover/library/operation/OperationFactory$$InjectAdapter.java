package com.ixvevo.android.discover.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject} constructors and and {@code @Inject} members.
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  /**
   * Binding for the factory's graph field, resolved in attach.
   */
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // The third argument marks this binding as a singleton, matching @Singleton on
    // OperationFactory.
    super("com.ixvevo.android.discover.library.operation.OperationFactory", "members/com.ixvevo.android.discover.library.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    // Requests the ObjectGraph itself, so the factory can inject operations it creates at run
    // time.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  /**
   * Used internally to gather the complete list of dependencies of this
   * binding (for example, by {@link dagger.ObjectGraph#validate}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a members-injection dependency because it fills a field, not a constructor
    // parameter.
    injectMembersBindings.add(_applicationGraph);
  }

  /**
   * Returns an instance created and injected.
   */
  @Override public OperationFactory get() {
    // The constructor runs first, and _applicationGraph stays null until injectMembers runs.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods on {@code object}.
   * This method is idempotent. The method will only inject members
   * once even if it is invoked multiple times. If this binding represents
   * an injectable type, prefer to call that.
   */
  @Override public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}
