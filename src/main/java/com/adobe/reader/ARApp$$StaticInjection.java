/*
 * Fills ARApp's two static injected fields through a Dagger linker. attach must run first, to look
 * up each binding by its class-name key. inject then copies each binding's current value into the
 * matching ARApp static field.
 */
package com.adobe.reader;

import com.ixvevo.android.discover.image.BitmapPool;
import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // Calling this before attach would dereference null binding fields.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}
