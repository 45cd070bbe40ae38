/*
 * Fills BitmapFactory's static DeviceUtils field: attach looks up its binding, and inject, which
 * must follow attach, assigns the binding's value to the static field.
 */
package com.ixvevo.android.discover.image;

import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * This class facilitates static field injection for the BitmapFactory class
 */
public final class BitmapFactory$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", BitmapFactory.class);
  }

  @Override
  public void inject() {
    // Being static, this one value is shared by every BitmapFactory instance.
    BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}
