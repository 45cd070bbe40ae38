package com.ixvevo.android.discover.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object's dependencies.
 * <p/>
 * Implementations of this class contributes several pieces of information
 * about their object graphs. This information enumerates the dependencies of
 * objects so they can be injected by the framework.
 * <p/>
 * Implementations should override whichever flags they support. The defaults
 * are sufficient for objects without injected constructors.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements
		Provider<ScrollerFactory> {
	public ScrollerFactory$$InjectAdapter() {
		// The keys are the fully qualified class name and its members/ form; true marks the
		// binding singleton.
		super("com.ixvevo.android.discover.utils.factories.ScrollerFactory",
				"members/com.ixvevo.android.discover.utils.factories.ScrollerFactory",
				true, ScrollerFactory.class);
	}

	@Override
	public ScrollerFactory get() {
		// There are no injected dependencies, so a plain constructor call is enough and each call
		// gives a new factory.
		return new ScrollerFactory();
	}
}
