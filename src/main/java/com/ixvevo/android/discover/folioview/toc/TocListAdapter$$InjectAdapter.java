/*
 * Lets Dagger fill the ThreadUtils field of an already constructed TocListAdapter: attach resolves
 * the ThreadUtils binding through the Linker, getDependencies reports it, and injectMembers
 * assigns that binding's value to the field.
 */
package com.ixvevo.android.discover.folioview.toc;

import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter> implements MembersInjector<TocListAdapter> {
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    // A null provide key means this binding only injects members and never constructs an adapter
    // itself; false marks it as not a singleton.
    super(null, "members/com.ixvevo.android.discover.folioview.toc.TocListAdapter", false, com.ixvevo.android.discover.folioview.toc.TocListAdapter.class);
  }
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", com.ixvevo.android.discover.folioview.toc.TocListAdapter.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }
  @Override
  public void injectMembers(TocListAdapter object) {
    object._threadUtils = _threadUtils.get();
  }
}
