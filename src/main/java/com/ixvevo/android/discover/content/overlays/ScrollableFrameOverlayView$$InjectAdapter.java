/*
 * Dagger members-injection binding for ScrollableFrameOverlayView. attach asks the linker for the
 * three bindings by key string, getDependencies reports them to the graph, and injectMembers
 * copies each binding's instance into the view's package-private fields. attach has to run before
 * injectMembers, because until then the binding fields are null.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ScrollableFrameOverlayView$$InjectAdapter extends Binding<ScrollableFrameOverlayView> implements MembersInjector<ScrollableFrameOverlayView> {
    private Binding<ViewFactory> _viewFactory;
    private Binding<OverlayFactory> _overlayFactory;
    private Binding<FolioViewUtils> _folioViewUtils;

    public ScrollableFrameOverlayView$$InjectAdapter() {
        // A null provide key means this binding only injects members; false marks it as not a
        // singleton, and the class is passed as the requester.
        super(null, "members/com.ixvevo.android.discover.content.overlays.ScrollableFrameOverlayView", false, ScrollableFrameOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each request names ScrollableFrameOverlayView as the requester, so a missing binding is
        // reported against that class.
        _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.ixvevo.android.discover.utils.factories.ViewFactory", ScrollableFrameOverlayView.class);
        _overlayFactory = (Binding<OverlayFactory>)linker.requestBinding("com.ixvevo.android.discover.content.overlays.OverlayFactory", ScrollableFrameOverlayView.class);
        _folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding("com.ixvevo.android.discover.folioview.controller.FolioViewUtils", ScrollableFrameOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> injectionPoints, Set<Binding<?>> dependencies) {
        dependencies.add(_viewFactory);
        dependencies.add(_overlayFactory);
        dependencies.add(_folioViewUtils);
    }

    @Override
    public void injectMembers(ScrollableFrameOverlayView injectedObject) {
        injectedObject._viewFactory = _viewFactory.get();
        injectedObject._overlayFactory = _overlayFactory.get();
        injectedObject._folioViewUtils = _folioViewUtils.get();
    }
}
