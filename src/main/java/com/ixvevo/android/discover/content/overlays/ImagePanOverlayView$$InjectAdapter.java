package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@link ImagePanOverlayView}'s members.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView> implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<RendererFactory> _rendererFactory;

  /**
   * Creates a new binding for the target type, with no provided
   * dependencies.
   */
  public ImagePanOverlayView$$InjectAdapter() {
    // There is no provider key because this binding only injects members. The false flag marks it
    // as not a singleton.
    super(null, "members/com.ixvevo.android.discover.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  /**
   * Configure this binding, acquiring references to the field and method
   * objects needed to perform injection.
   * 
   * @param linker the linker that brokers this binding.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Bindings are looked up by fully qualified type name. ImagePanOverlayView.class is passed as
    // the class that requires them.
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.ixvevo.android.discover.utils.factories.ViewFactory", ImagePanOverlayView.class);
    _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", ImagePanOverlayView.class);
    _rendererFactory = (Binding<RendererFactory>)linker.requestBinding("com.ixvevo.android.discover.content.RendererFactory", ImagePanOverlayView.class);
  }

  /**
   * Returns the members that this binding has been linked to inject.
   * 
   * @param getBindings library-internal bindings.  Unused here.
   * @param injectMembersBindings members to be injected.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // Only members bindings are added, and getBindings is left untouched.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_rendererFactory);
  }

  /**
   * Injects the linked members.
   * 
   * @param object the target that receives the members.
   */
  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // Each field gets the linked binding's instance by direct assignment.
    object._viewFactory = _viewFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._rendererFactory = _rendererFactory.get();
  }

}
