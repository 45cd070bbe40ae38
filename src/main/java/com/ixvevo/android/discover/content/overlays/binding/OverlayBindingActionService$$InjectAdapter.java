/*
 * Supplies OverlayBindingActionService instances to Dagger. attach looks up the two dependency
 * bindings and getDependencies reports them. get builds the service with the BackgroundExecutor as
 * its constructor argument, then fills in its ActivityLifecycleService field through
 * injectMembers. attach must run before get or injectMembers, because both read the binding fields
 * it sets.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService}.
 */
public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    super("com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService", "members/com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  @Override
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ixvevo.android.discover.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The executor is needed to construct the service, while the lifecycle service is only needed
    // to fill in a field, so the two go into different sets.
    getBindings.add(executorBinding);
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  @Override
  public OverlayBindingActionService get() {
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    // This runs only after the constructor has finished, so the constructor cannot rely on it; the
    // constructor injects itself through the application graph before it subscribes to lifecycle
    // signals.
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }
}
