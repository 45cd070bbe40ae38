package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding {@link JavascriptEventToViewerGesture} which can do member injection.
 * <p>
 * This binding depends on other bindings. Although they had no errors when this
 * binding was created, they may have errors of their own when they're used!
 * 
 * @see "The {@code @Inject} documentation for constraints on this binding"
 */
public final class JavascriptEventToViewerGesture$$InjectAdapter extends
		Binding<JavascriptEventToViewerGesture> implements
		MembersInjector<JavascriptEventToViewerGesture> {
	private Binding<FolioViewGestureDetector> _centralGestureDetector;

	public JavascriptEventToViewerGesture$$InjectAdapter() {
		// The null provide key makes this a members-only binding: the graph never constructs this
		// class. It is created with new and injects itself in its constructor.
		super(
				null,
				"members/com.ixvevo.android.discover.webview.JavascriptEventToViewerGesture",
				false, JavascriptEventToViewerGesture.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(final Linker linker) {
		// The requesting class is passed so that resolution errors can name who needed the
		// binding.
		_centralGestureDetector = (Binding<FolioViewGestureDetector>) linker
				.requestBinding(
						"com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector",
						JavascriptEventToViewerGesture.class);
	}

	@Override
	public void getDependencies(final Set<Binding<?>> getBindings,
			final Set<Binding<?>> injectMembersBindings) {
		// The detector is the only dependency, and it is a member dependency.
		injectMembersBindings.add(_centralGestureDetector);
	}

	@Override
	public void injectMembers(final JavascriptEventToViewerGesture object) {
		// Direct assignment needs the field to be non-private.
		object._centralGestureDetector = _centralGestureDetector.get();
	}
}
