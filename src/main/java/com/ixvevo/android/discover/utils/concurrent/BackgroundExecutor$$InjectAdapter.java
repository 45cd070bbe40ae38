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
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements
		Provider<BackgroundExecutor> {
	public BackgroundExecutor$$InjectAdapter() {
		// The keys are the class name and its members/ form; true marks the binding singleton,
		// matching @Singleton on the class.
		super("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor",
				"members/com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", true,
				BackgroundExecutor.class);
	}

	@Override
	public BackgroundExecutor get() {
		// The constructor takes no dependencies, so each call builds a new instance directly.
		return new BackgroundExecutor();
	}
}
