/*
 * Supplies StorageUtils instances to the Dagger object graph as a singleton binding. attach looks
 * up seven dependency bindings by key through the Linker. getDependencies reports the four
 * constructor dependencies apart from the three field dependencies. get builds the object from the
 * constructor bindings and then calls injectMembers to fill the fields. attach must run before get
 * or injectMembers, because the binding fields stay null until it does.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link StorageUtils}.
 *
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  private Binding<BackgroundExecutor> executor;
  private Binding<SignalFactory> signalFactory;
  private Binding<ActivityLifecycleService> activityLifecycleService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<StorageLocationFactory> _storageLocationFactory;

  public StorageUtils$$InjectAdapter() {
    // The provide key is the class name and the members key is the same name with a "members/"
    // prefix; the true flag marks the binding as a singleton, matching the @Singleton annotation
    // on StorageUtils.
    super("com.ixvevo.android.discover.utils.StorageUtils", "members/com.ixvevo.android.discover.utils.StorageUtils", true, StorageUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each key string must match the fully qualified name under which that type is bound, and
    // StorageUtils.class is passed as the object requesting it.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.SharedPreferencesFactory", StorageUtils.class);
    executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", StorageUtils.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", StorageUtils.class);
    activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ixvevo.android.discover.utils.ActivityLifecycleService", StorageUtils.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", StorageUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", StorageUtils.class);
    _storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.StorageLocationFactory", StorageUtils.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor dependencies go into getBindings and field dependencies into
    // injectMembersBindings, mirroring how get and injectMembers use them.
    getBindings.add(sharedPreferencesFactory);
    getBindings.add(executor);
    getBindings.add(signalFactory);
    getBindings.add(activityLifecycleService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_storageLocationFactory);
  }

  @Override public StorageUtils get() {
    // The argument order must match the StorageUtils constructor. The constructor already
    // registers lifecycle handlers and opens preferences while the injected fields are still null,
    // so only these four dependencies are usable there.
    StorageUtils result = new StorageUtils(sharedPreferencesFactory.get(), executor.get(), signalFactory.get(), activityLifecycleService.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(StorageUtils object) {
    // The adapter assigns the fields directly, so they must stay non-private in StorageUtils.
    object._deviceUtils = _deviceUtils.get();
    object._fileUtils = _fileUtils.get();
    object._storageLocationFactory = _storageLocationFactory.get();
  }

}
