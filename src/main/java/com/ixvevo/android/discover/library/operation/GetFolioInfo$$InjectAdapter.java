/*
 * Sets the injected services on an existing GetFolioInfo through the Dagger object graph. attach
 * asks the Linker for one binding per injected field, plus a members binding for the Operation
 * superclass. getDependencies reports all of these as members-injection dependencies.
 * injectMembers copies each binding's value into the matching field, then lets the supertype
 * binding fill the inherited fields. attach must run before injectMembers, since every binding
 * field stays null until it does.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.utils.RenditionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class GetFolioInfo$$InjectAdapter extends Binding<GetFolioInfo> implements MembersInjector<GetFolioInfo> {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<RenditionUtils> _renditionUtils;
  private Binding<DistributionService> _distributionService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<SettingsService> _settingsService;
  /**
   * Members binding of the Operation superclass, used only to inject the fields GetFolioInfo
   * inherits.
   */
  private Binding<Operation> supertype;

  public GetFolioInfo$$InjectAdapter() {
    // A null provide key with only a members key means this binding injects fields into a
    // GetFolioInfo created elsewhere and never constructs one; false marks it as not a singleton.
    super(null, "members/com.ixvevo.android.discover.library.operation.GetFolioInfo", false, GetFolioInfo.class);
  }

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", GetFolioInfo.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("com.ixvevo.android.discover.purchasing.PurchasingServiceFactory", GetFolioInfo.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ixvevo.android.discover.entitlement.EntitlementService", GetFolioInfo.class);
    _renditionUtils = (Binding<RenditionUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.RenditionUtils", GetFolioInfo.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.ixvevo.android.discover.distribution.DistributionService", GetFolioInfo.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ixvevo.android.discover.model.FolioFactory", GetFolioInfo.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", GetFolioInfo.class);
    // Requested with mustHaveInjections set to false, so linking does not fail if Operation itself
    // declares no injectable members.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", GetFolioInfo.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set and none into getBindings, because this binding
    // only fills fields and has no constructor dependencies.
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_renditionUtils);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(GetFolioInfo object) {
    object._persistenceManager = _persistenceManager.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._entitlementService = _entitlementService.get();
    object._renditionUtils = _renditionUtils.get();
    object._distributionService = _distributionService.get();
    object._folioFactory = _folioFactory.get();
    object._settingsService = _settingsService.get();
    // Hands the inherited Operation fields to the superclass binding; without this call those
    // fields would stay null.
    supertype.injectMembers(object);
  }
}
