/*
 * Dagger binding that creates FolioViewUtils through its no-argument constructor. The keys name
 * the class and its members, and the true flag marks the binding as a singleton.
 */
package com.ixvevo.android.discover.folioview.controller;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Binding that creates FolioViewUtils instances.
 */
public final class FolioViewUtils$$InjectAdapter extends Binding<FolioViewUtils> implements
	Provider<FolioViewUtils> {

	public FolioViewUtils$$InjectAdapter() {
		super("com.ixvevo.android.discover.folioview.controller.FolioViewUtils",
				"members/com.ixvevo.android.discover.folioview.controller.FolioViewUtils",
				true, FolioViewUtils.class);
	}

	@Override
	public FolioViewUtils get() {
		return new FolioViewUtils();
	}
}
