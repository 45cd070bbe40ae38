package com.ixvevo.android.discover.persistence;

import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.SharedPreferencesFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding from Dagger to this class so it can populate the injected fields.
 * There should be nothing in this class to customize or maintain.
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
  /**
   * These are set by attach(). get() and injectMembers() dereference them, so attach must run
   * first.
   */
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<FileUtils> _fileUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public UpgradeHelper$$InjectAdapter() {
    // The two keys cover providing instances and injecting members. The true flag makes the
    // binding a singleton, matching @Singleton on UpgradeHelper.
    super("com.ixvevo.android.discover.persistence.UpgradeHelper", "members/com.ixvevo.android.discover.persistence.UpgradeHelper", true, UpgradeHelper.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", UpgradeHelper.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.ixvevo.android.discover.entitlement.EntitlementService", UpgradeHelper.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", UpgradeHelper.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go to the members set and none to getBindings, because the constructor takes no
    // arguments and every dependency arrives by field injection.
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * Returns the fully provisioned instance satisfying the contract for
   * {@code Provider<UpgradeHelper>}.
   */
  @Override
  public UpgradeHelper get() {
    // The fields are still null while the constructor runs. The Runnable fields read them only
    // when executed, which is after injection.
    UpgradeHelper result = new UpgradeHelper();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying the contract for {@code MembersInjector<UpgradeHelper>}.
   */
  @Override
  public void injectMembers(UpgradeHelper object) {
    // These writes go directly into package-private fields, so this adapter must stay in
    // UpgradeHelper's package.
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._entitlementService = _entitlementService.get();
    object._fileUtils = _fileUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
