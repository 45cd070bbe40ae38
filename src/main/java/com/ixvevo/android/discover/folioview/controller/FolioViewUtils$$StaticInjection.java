package com.ixvevo.android.discover.folioview.controller;

import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Provides a static injection class  for binding dependencies into a class.
 */
public final class FolioViewUtils$$StaticInjection extends StaticInjection {
	/**
	 * InjectAdapters for each static property
	 */
	private Binding<DeviceUtils> _deviceUtils;

	/**
	 * Resolves the DeviceUtils binding on behalf of FolioViewUtils. It must run before inject, or
	 * _deviceUtils is still null there.
	 */
	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding
			("com.ixvevo.android.discover.utils.DeviceUtils", com.ixvevo.android.discover.folioview.controller.FolioViewUtils.class);
	}

	@Override
	public void inject() {
		// Writes the static field, so every FolioViewUtils instance sees the same DeviceUtils.
		FolioViewUtils._deviceUtils = _deviceUtils.get();
	}
}
