/*
 * Fills in the four injected fields of an AssetView for Dagger. attach asks the linker for one
 * binding per dependency, keyed by the dependency's class name and with AssetView as the
 * requester. getDependencies reports those bindings, and injectMembers copies each binding's value
 * into the matching field of the view. attach must run before the other two methods, because the
 * binding fields are null until it does.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link AssetView}.
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public AssetView$$InjectAdapter() {
    // There is no provide key, only a members key, so this binding can inject fields into an
    // existing AssetView but cannot create one.
    super(null, "members/com.ixvevo.android.discover.content.AssetView", false, AssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", AssetView.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ixvevo.android.discover.content.MemoryManager", AssetView.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.BitmapUtils", AssetView.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", AssetView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four bindings are members-injection dependencies, and none goes into getBindings,
    // because this adapter never constructs anything.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  @Override
  public void injectMembers(AssetView object) {
    // The view's fields are package-visible so this adapter can assign them directly, and each
    // gets whatever instance its binding returns.
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }

}
