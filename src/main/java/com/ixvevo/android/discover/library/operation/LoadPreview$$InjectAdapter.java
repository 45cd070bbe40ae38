/*
 * Fills LoadPreview's @Inject fields through Dagger's Binding and MembersInjector contract. attach
 * asks the Linker for one binding per dependency, and getDependencies reports them as
 * injection-time dependencies. injectMembers then copies each binding's value into the
 * package-private fields, so attach must have run first. Unlike the Operation adapter, this class
 * offers no Provider and passes a null provide key, so callers construct LoadPreview themselves
 * and use this class only to inject it.
 */
package com.ixvevo.android.discover.library.operation;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.library.model.LibraryModel;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LoadPreview$$InjectAdapter extends Binding<LoadPreview> implements MembersInjector<LoadPreview> {
  private Binding<ImageLoader> _imageloader;
  private Binding<DistributionService> _distributionService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<Operation> supertype;

  public LoadPreview$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.library.operation.LoadPreview", false, LoadPreview.class);
  }

  @Override 
  public void attach(Linker linker) {
    _imageloader = (Binding<ImageLoader>) linker.requestBinding("com.nostra13.universalimageloader.core.ImageLoader", LoadPreview.class);
    _distributionService = (Binding<DistributionService>) linker.requestBinding("com.ixvevo.android.discover.distribution.DistributionService", LoadPreview.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", LoadPreview.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", LoadPreview.class);
    // Asks for the superclass's members key, not a provide key, so that Operation's own @Inject
    // fields get filled on the same object.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", LoadPreview.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
    injectBindings.add(_imageloader);
    injectBindings.add(_distributionService);
    injectBindings.add(_libraryModel);
    injectBindings.add(_folioViewUtils);
    injectBindings.add(supertype);
  }

  @Override 
  public void injectMembers(LoadPreview object) {
    object._imageloader = _imageloader.get();
    object._distributionService = _distributionService.get();
    object._libraryModel = _libraryModel.get();
    object._folioViewUtils = _folioViewUtils.get();
    // Delegating last lets the Operation binding set the executor, signal factory and operation
    // manager that Operation.postConstruct and resume depend on.
    supertype.injectMembers(object);
  }

}
