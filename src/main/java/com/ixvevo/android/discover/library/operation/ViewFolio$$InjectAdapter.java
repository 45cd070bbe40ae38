/*
 * Gives Dagger member injection for ViewFolio. attach resolves the FolioOpenController binding and
 * the Operation members binding. getDependencies lists both. injectMembers sets the controller and
 * then lets the superclass binding inject the inherited fields.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.library.FolioOpenController;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@code com.ixvevo.android.discover.library.operation.ViewFolio}.<br/>
 * Used for member injection (Square Dagger).
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio>
  implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> _operationBinding;

  public ViewFolio$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.library.operation.ViewFolio", false, ViewFolio.class);
  }

  @Override public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("com.ixvevo.android.discover.library.FolioOpenController", ViewFolio.class);
    // The Operation members binding is requested with mustHaveInjections false and library true.
    _operationBinding = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(_operationBinding);
  }

  @Override public void injectMembers(ViewFolio object) {
    // The controller is assigned before the superclass injection runs.
    object._folioOpenController = _folioOpenController.get();
    _operationBinding.injectMembers(object);
  }
}
