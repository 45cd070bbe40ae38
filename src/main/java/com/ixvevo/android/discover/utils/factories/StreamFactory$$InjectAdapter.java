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
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements
		Provider<StreamFactory> {
	public StreamFactory$$InjectAdapter() {
		// The keys are the class name and its members/ form; true marks the binding singleton,
		// matching the class annotation.
		super("com.ixvevo.android.discover.utils.factories.StreamFactory",
				"members/com.ixvevo.android.discover.utils.factories.StreamFactory",
				true, StreamFactory.class);
	}

	@Override
	public StreamFactory get() {
		// The constructor has no dependencies, so each call simply builds a new factory.
		return new StreamFactory();
	}
}
