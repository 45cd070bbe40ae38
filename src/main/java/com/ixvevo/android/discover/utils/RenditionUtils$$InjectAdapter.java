/*
 * Wires RenditionUtils into a Dagger object graph by field injection. attach asks the linker for
 * the DeviceUtils, LibraryModel and FolioDescriptorUtils bindings by their key strings, and
 * getDependencies reports them as member-injection dependencies. get builds an instance with the
 * no-argument constructor and then fills its three fields through injectMembers. attach has to run
 * before get or injectMembers, because the binding fields stay null until it does.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * This code is generated using dagger-compiler.  Do not modify by hand.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The two strings are the class's provide key and members key, and true marks the binding as a
    // singleton.
    super("com.ixvevo.android.discover.utils.RenditionUtils", "members/com.ixvevo.android.discover.utils.RenditionUtils", true, RenditionUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", RenditionUtils.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", RenditionUtils.class);
    _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FolioDescriptorUtils", RenditionUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_folioDescriptorUtils);
  }

  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }

}
