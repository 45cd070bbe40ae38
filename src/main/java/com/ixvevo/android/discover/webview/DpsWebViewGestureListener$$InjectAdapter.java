/*
 * Dagger members injector for DpsWebViewGestureListener. It has no provide key and no get(), so it
 * only fills the fields of listeners built elsewhere. attach() resolves the TrackerService binding
 * and the superclass's members binding. injectMembers() sets _trackerService and then passes the
 * object to the superclass binding, so inherited injected fields are filled too.
 */
package com.ixvevo.android.discover.webview;

import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.folioview.gesture.OnGestureListener;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener> implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", DpsWebViewGestureListener.class);
    // The members/ key names the superclass's injection binding rather than a provider of
    // SimpleOnGestureListener.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>)linker.requestBinding("members/com.ixvevo.android.discover.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsWebViewGestureListener object) {
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }

}
