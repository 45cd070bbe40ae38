/*
 * Supplies the BackgroundExecutor that OverlayActionTasks.ParallelActionTask uses to run its
 * children, through a members-only Dagger binding. attach resolves the executor binding by its
 * type name, getDependencies lists it as a members-injection dependency, and injectMembers writes
 * its instance into the task's package-private field. The task's constructor triggers this through
 * inject(this) before the task is ever run.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/com.ixvevo.android.discover.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}
