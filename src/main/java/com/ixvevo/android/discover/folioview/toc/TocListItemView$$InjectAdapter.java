/*
 * Lets Dagger fill the BitmapFactory field of an existing TocListItemView; attach must run before
 * injectMembers, because injectMembers reads the binding that attach resolves.
 */
package com.ixvevo.android.discover.folioview.toc;

import com.ixvevo.android.discover.image.BitmapFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView> implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.folioview.toc.TocListItemView", false, com.ixvevo.android.discover.folioview.toc.TocListItemView.class);
  }
  @Override
  public void attach(Linker linker) {
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", com.ixvevo.android.discover.folioview.toc.TocListItemView.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, since this binding provides no instances and
    // leaves getBindings unchanged.
    injectMembersBindings.add(_bitmapFactory);
  }
  @Override
  public void injectMembers(TocListItemView object) {
    // Each injected item view receives the value from the BitmapFactory binding at injection time.
    object._bitmapFactory = _bitmapFactory.get();
  }
}
