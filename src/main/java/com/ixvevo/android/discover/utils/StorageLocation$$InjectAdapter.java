/*
 * Injects StorageUtils and FileUtils into an existing StorageLocation. It offers no Provider, so
 * the graph never constructs StorageLocation itself, and that class's constructors call inject on
 * themselves. attach resolves both bindings by key and must run before injectMembers.
 */
package com.ixvevo.android.discover.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation> implements MembersInjector<StorageLocation> {
  private Binding<StorageUtils> _storageUtils;
  private Binding<FileUtils> _fileUtils;

  public StorageLocation$$InjectAdapter() {
    // The provide key is null and singleton is false because only member injection is registered
    // for this class.
    super(null, "members/com.ixvevo.android.discover.utils.StorageLocation", false, StorageLocation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", StorageLocation.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", StorageLocation.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_storageUtils);
    injectMembersBindings.add(_fileUtils);
  }

  @Override
  public void injectMembers(StorageLocation object) {
    object._storageUtils = _storageUtils.get();
    object._fileUtils = _fileUtils.get();
  }

}
