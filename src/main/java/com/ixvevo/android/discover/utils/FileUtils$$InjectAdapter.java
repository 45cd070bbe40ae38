/*
 * Supplies FileUtils to the Dagger graph. It has no injected fields, so no linker lookups are
 * needed and get just calls the constructor.
 */
package com.ixvevo.android.discover.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@link FileUtils}'s dependencies.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

  public FileUtils$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.FileUtils", "members/com.ixvevo.android.discover.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils();
    return result;
  }
}
