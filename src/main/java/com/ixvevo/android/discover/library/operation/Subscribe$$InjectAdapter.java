/*
 * Gives Dagger member injection for Subscribe. attach looks up each binding by its string key
 * through the Linker. getDependencies reports those bindings as members-injection dependencies.
 * injectMembers then sets the two service fields and hands the same object to the Operation
 * members binding, so fields declared on the superclass get injected as well. attach must run
 * before injectMembers, because the binding fields stay null until it does.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@code com.ixvevo.android.discover.library.operation.Subscribe}.<br/>
 * Used for member injection (Square Dagger).
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe>
  implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> _operationBinding;

  public Subscribe$$InjectAdapter() {
    // The provide key is null, so this binding registers only under its "members/" key, and the
    // false flag marks it as not a singleton.
    super(null, "members/com.ixvevo.android.discover.library.operation.Subscribe", false, Subscribe.class);
  }

  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ixvevo.android.discover.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ixvevo.android.discover.model.FolioFactory", Subscribe.class);
    // This asks for the superclass's members binding instead of a provider, passing false and true
    // as Dagger's mustHaveInjections and library flags.
    _operationBinding = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_operationBinding);
  }

  @Override public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    // This runs after Subscribe's own fields are set, so superclass injection always comes last.
    _operationBinding.injectMembers(object);
  }
}
