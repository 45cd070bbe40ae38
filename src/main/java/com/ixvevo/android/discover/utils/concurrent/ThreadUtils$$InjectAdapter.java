package com.ixvevo.android.discover.utils.concurrent;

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
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements
		Provider<ThreadUtils> {
	public ThreadUtils$$InjectAdapter() {
		// The first key is the class name and the second names its members binding; true marks it
		// singleton, in line with @Singleton.
		super("com.ixvevo.android.discover.utils.concurrent.ThreadUtils",
				"members/com.ixvevo.android.discover.utils.concurrent.ThreadUtils",
				true, ThreadUtils.class);
	}

	@Override
	public ThreadUtils get() {
		// The constructor has no dependencies, so get() needs no linked bindings.
		return new ThreadUtils();
	}
}
