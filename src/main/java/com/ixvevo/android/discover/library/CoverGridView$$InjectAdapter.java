/*
 * Dagger 1 members injector for CoverGridView. The view is not constructed by the graph, so the
 * provide key is null; instead, the view's constructor asks the application graph to inject it.
 * attach resolves the four service bindings by type name, and getDependencies lists them as
 * members-injection dependencies. injectMembers copies one instance from each binding into the
 * view's package-visible fields.
 */
package com.ixvevo.android.discover.library;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView> implements MembersInjector<CoverGridView> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
    // The members/ prefix marks a field-injection key, and false means the binding is not a
    // singleton.
    super(null, "members/com.ixvevo.android.discover.library.CoverGridView", false, com.ixvevo.android.discover.library.CoverGridView.class);
  }
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", com.ixvevo.android.discover.library.CoverGridView.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", com.ixvevo.android.discover.library.CoverGridView.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", com.ixvevo.android.discover.library.CoverGridView.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AssetUtils", com.ixvevo.android.discover.library.CoverGridView.class);
  }
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_assetUtils);
  }
  /**
   * No superclass binding is chained here, so only these four fields are set.
   */
  @Override public void injectMembers(CoverGridView object) {
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._libraryModel = _libraryModel.get();
    object._assetUtils = _assetUtils.get();
  }
}
