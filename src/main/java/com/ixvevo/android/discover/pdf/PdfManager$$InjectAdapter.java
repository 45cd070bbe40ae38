/*
 * Dagger binding for PdfManager: attach requests the BackgroundExecutor binding, getDependencies
 * reports it as a members dependency, and get builds a PdfManager and then fills its executor
 * field.
 */
package com.ixvevo.android.discover.pdf;

import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * dagger injection stuff
 */
public final class PdfManager$$InjectAdapter extends Binding<PdfManager> implements MembersInjector<PdfManager>, Provider<PdfManager> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public PdfManager$$InjectAdapter() {
    super("com.ixvevo.android.discover.pdf.PdfManager", "members/com.ixvevo.android.discover.pdf.PdfManager", true, PdfManager.class);
  }

  @Override public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", PdfManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  /**
   * The executor field is set only after the constructor returns, so the constructor's executor
   * wrapper must read the field lazily, when a task actually runs.
   */
  @Override public PdfManager get() {
    PdfManager result = new PdfManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(PdfManager object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }

}
