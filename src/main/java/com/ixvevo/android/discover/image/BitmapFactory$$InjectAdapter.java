/*
 * Dagger binding that builds BitmapFactory instances and fills their injected fields. The linker
 * first calls attach, which looks up one binding per field by its class-name key. getDependencies
 * then reports those six bindings as members-injection dependencies so the linker can resolve
 * them. get constructs a BitmapFactory with its no-argument constructor and hands it to
 * injectMembers, which assigns each field from its binding's get, so attach must run before
 * either.
 */
package com.ixvevo.android.discover.image;

import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.content.MemoryManager;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter used by Dagger to inject dependencies into
 * BitmapFactory
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory>, MembersInjector<BitmapFactory> {
  /**
   * Each field holds the binding for the same-named field of BitmapFactory; attach sets it, and it
   * is null until then.
   */
  private Binding<FileUtils> _fileUtils;
  private Binding<SettingsService> _settingService;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BitmapPool> _bitmapPool;
  private Binding<MemoryManager> _memoryManager;
  private Binding<FolioViewModel> _model;

  public BitmapFactory$$InjectAdapter() {
    super("com.ixvevo.android.discover.image.BitmapFactory", "members/com.ixvevo.android.discover.image.BitmapFactory", true, BitmapFactory.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", BitmapFactory.class);
    _settingService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", BitmapFactory.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.BitmapUtils", BitmapFactory.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapPool", BitmapFactory.class);
    _model = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", BitmapFactory.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.ixvevo.android.discover.content.MemoryManager", BitmapFactory.class);
  }

  /**
   * All six bindings go into the members-injection set and none into the get set, because the
   * constructor takes no arguments.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public BitmapFactory get() {
    BitmapFactory result = new BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BitmapFactory object) {
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._memoryManager = _memoryManager.get();
  }
}
