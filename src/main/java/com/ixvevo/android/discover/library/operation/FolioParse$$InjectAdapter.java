/*
 * Dagger members-injection binding for FolioParse. attach looks up the OperationFactory binding
 * and the members binding of Operation through the Linker, and getDependencies reports both.
 * injectMembers sets the factory field, then runs Operation's own injections on the same object.
 * attach must run before injectMembers, since both binding fields are null until it does.
 */
package com.ixvevo.android.discover.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Injection Adapter for FolioParse.
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse> implements MembersInjector<FolioParse> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<Operation> supertype;

  public FolioParse$$InjectAdapter() {
    // The null provide key makes this binding inject members into an existing FolioParse only; it
    // never constructs one.
    super(null, "members/com.ixvevo.android.discover.library.operation.FolioParse", false,
        FolioParse.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding(
        "com.ixvevo.android.discover.library.operation.OperationFactory", FolioParse.class);
    supertype = (Binding<Operation>)linker.requestBinding(
        "members/com.ixvevo.android.discover.library.operation.Operation", FolioParse.class,
        false, true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> bindings,
    Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioParse object) {
    object._operationFactory = _operationFactory.get();
    supertype.injectMembers(object);
  }

}
