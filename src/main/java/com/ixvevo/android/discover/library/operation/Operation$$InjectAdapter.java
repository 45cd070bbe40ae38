/*
 * Builds and injects Operation objects through Dagger. attach resolves bindings for
 * OperationManager, SignalFactory and BackgroundExecutor, and get constructs an Operation and then
 * injects it. Subclass adapters reach injectMembers through the members key, so those three fields
 * are filled for every subclass too.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;

  public Operation$$InjectAdapter() {
    // The members key must match the string that subclass adapters request, or their supertype
    // lookup fails.
    super("com.ixvevo.android.discover.library.operation.Operation<T>", "members/com.ixvevo.android.discover.library.operation.Operation", false, Operation.class);
  }

  @Override 
  public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.ixvevo.android.discover.library.operation.OperationManager", Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", Operation.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_operationManager);
    injectBindings.add(_signalFactory);
    injectBindings.add(_executor);
  }

  @Override 
  public Operation get() {
    // get does not call postConstruct, so the signals stay null and registration is skipped until
    // a caller runs it.
    Operation result = new Operation();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}
