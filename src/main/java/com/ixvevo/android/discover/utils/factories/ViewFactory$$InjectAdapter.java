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
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements
		Provider<ViewFactory> {
	public ViewFactory$$InjectAdapter() {
		// The keys are the class name and its members/ form; true marks the binding singleton, as
		// the class is.
		super("com.ixvevo.android.discover.utils.factories.ViewFactory",
				"members/com.ixvevo.android.discover.utils.factories.ViewFactory", true,
				ViewFactory.class);
	}

	@Override
	public ViewFactory get() {
		// There are no dependencies to resolve, so each call builds a new factory.
		return new ViewFactory();
	}
}
