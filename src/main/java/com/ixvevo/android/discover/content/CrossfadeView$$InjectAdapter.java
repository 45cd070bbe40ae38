package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/com.ixvevo.android.discover.content.CrossfadeView}
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView> implements MembersInjector<CrossfadeView> {
  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    // Null provide key: this adapter only fills fields, and instances come from the view's own
    // constructor.
    super(null, "members/com.ixvevo.android.discover.content.CrossfadeView", false, CrossfadeView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Resolves the ThreadUtils binding. It has to run before injectMembers, which dereferences it.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  /**
   * Visits the bindings that must be injected before the binding for the class that
   * implements these members. This returns both base classes and field injections.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(CrossfadeView object) {
    // Writes the field directly, so CrossfadeView._threadUtils must stay accessible from this
    // package.
    object._threadUtils = _threadUtils.get();
  }

}
