/*
 * Lets the Dagger graph build a FolioDescriptorUtils with its LibraryModel field set. attach looks
 * up the LibraryModel binding by its key, and getDependencies lists it under members bindings. get
 * then constructs the object and injects that field.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link FolioDescriptorUtils}'s dependencies.
 */
public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils>
    implements Provider<FolioDescriptorUtils>, MembersInjector<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    // The two keys name the provided type and its members injection, and true marks the binding as
    // a singleton, matching the class's @Singleton.
    super("com.ixvevo.android.discover.utils.FolioDescriptorUtils", "members/com.ixvevo.android.discover.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }
}
