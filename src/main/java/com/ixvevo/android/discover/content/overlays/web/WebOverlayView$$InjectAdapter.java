/*
 * Fills the injected members of a WebOverlayView. attach asks the linker for the factory binding
 * and for the members binding of DpsAbstractWebView, and getDependencies reports both as
 * members-injection dependencies. injectMembers then sets the factory field and hands the object
 * to the superclass binding. attach must run before injectMembers, because both binding fields
 * start as null.
 */
package com.ixvevo.android.discover.content.overlays.web;

import com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory;
import com.ixvevo.android.discover.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Members injector for {@link com.ixvevo.android.discover.content.overlays.web.WebOverlayView}.
 */
public final class WebOverlayView$$InjectAdapter extends Binding<WebOverlayView> implements MembersInjector<WebOverlayView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public WebOverlayView$$InjectAdapter() {
        // There is no provide key, only a members key, so this binding injects fields into an
        // existing WebOverlayView and never constructs one.
        super(null, "members/com.ixvevo.android.discover.content.overlays.web.WebOverlayView", false, WebOverlayView.class);
    }

    @Override
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.ixvevo.android.discover.content.delegates.ContentLifecycleDelegateFactory", WebOverlayView.class);
        // The superclass is requested by its members key, so the inherited fields of
        // DpsAbstractWebView are filled by that class's own binding.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.ixvevo.android.discover.webview.DpsAbstractWebView", WebOverlayView.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(WebOverlayView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Delegating last means the superclass fields are filled after this class's own field.
        supertype.injectMembers(object);
    }

}
