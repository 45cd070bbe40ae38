/*
 * Dagger static injection for MuPdfLibrary. attach looks up the BitmapPool binding and inject
 * writes its instance into the static field, so attach must run before inject.
 */
package com.ixvevo.android.discover.pdf;

import com.ixvevo.android.discover.image.BitmapPool;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MuPdfLibrary$$StaticInjection extends StaticInjection {
  private Binding<BitmapPool> _bitmapPool;

  @Override public void attach(Linker linker) {
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapPool", MuPdfLibrary.class);
  }

  @Override public void inject() {
    MuPdfLibrary._bitmapPool = _bitmapPool.get();
  }
}
