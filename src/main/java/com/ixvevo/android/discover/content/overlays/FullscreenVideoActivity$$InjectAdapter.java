/*
 * Dagger binding for FullscreenVideoActivity that fills its two injected fields and then hands the
 * rest of the injection to the DpsActivity members binding. attach must run first, since it
 * resolves the three bindings that get and injectMembers read.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity> implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
  /**
   * Resolved in attach from the linker by key; null until then.
   */
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    super("com.ixvevo.android.discover.content.overlays.FullscreenVideoActivity", "members/com.ixvevo.android.discover.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", FullscreenVideoActivity.class);
    // The "members/" key asks for the binding that injects DpsActivity's own fields, not one that
    // constructs a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.ixvevo.android.discover.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed as members-injection dependencies, since none is a constructor
    // argument.
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  /**
   * The activity's own fields are set first, then the supertype binding injects the fields
   * declared on DpsActivity.
   */
  @Override public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._deviceUtils = _deviceUtils.get();
    supertype.injectMembers(object);
  }

}
