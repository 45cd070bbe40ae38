/*
 * Dagger members-injection binding for FolioPurchase. attach resolves the entitlement, tracking,
 * purchasing-factory and persistence bindings by key, plus Operation's members binding.
 * getDependencies reports all five as member-injection dependencies. injectMembers copies each
 * binding's current value into the matching field, then runs Operation's own injections on the
 * same object. attach must run first, because every binding field is null until it does.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger Injection Adapter for FolioPurchase
 */
public final class FolioPurchase$$InjectAdapter extends Binding<FolioPurchase> implements MembersInjector<FolioPurchase> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<TrackerService> _trackerService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<Operation> supertype;

  public FolioPurchase$$InjectAdapter() {
    // The null provide key makes this binding inject members into an existing FolioPurchase only;
    // it never constructs one.
    super(null, "members/com.ixvevo.android.discover.library.operation.FolioPurchase", false,
        FolioPurchase.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
        "com.ixvevo.android.discover.entitlement.EntitlementService", FolioPurchase.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding(
        "com.ixvevo.android.discover.analytics.TrackerService", FolioPurchase.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding(
        "com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", FolioPurchase.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
        "com.ixvevo.android.discover.persistence.PersistenceManager", FolioPurchase.class);
    // Requested by its members key, so that fields declared on Operation are injected as well as
    // this class's own.
    supertype = (Binding<Operation>)linker.requestBinding(
        "members/com.ixvevo.android.discover.library.operation.Operation", FolioPurchase.class,
        false, true);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void getDependencies(Set<Binding<?>> bindings,
                              Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FolioPurchase object) {
    // The subclass fields are assigned before the supertype injection, each from a binding
    // resolved in attach.
    object._entitlementService = _entitlementService.get();
    object._trackerService = _trackerService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._persistenceManager = _persistenceManager.get();
    supertype.injectMembers(object);
  }

}
