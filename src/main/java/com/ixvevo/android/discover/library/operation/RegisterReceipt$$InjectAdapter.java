package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code @Inject} constructors and and {@code @Inject} members.
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // A null provide key and a false singleton flag mean this class is only member-injected, never
    // built by the graph. It has no @Inject constructor and implements no Provider.
    super(null, "members/com.ixvevo.android.discover.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ixvevo.android.discover.entitlement.EntitlementService", RegisterReceipt.class);
    // Binding for Operation's own members, so fields declared on the superclass are injected too.
    supertype = (Binding<Operation>)linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  /**
   * Used internally to gather the complete list of dependencies of this
   * binding (for example, by {@link dagger.ObjectGraph#validate}.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects dependencies into the fields and methods on {@code object}.
   * This method is idempotent. The method will only inject members
   * once even if it is invoked multiple times. If this binding represents
   * an injectable type, prefer to call that.
   */
  @Override public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // The subclass field is set first, then Operation's fields are injected through the supertype
    // binding.
    supertype.injectMembers(object);
  }

}
