/*
 * Lets the Dagger object graph build an ExternalIntentHandler and fill its TrackerService field.
 * attach resolves the TrackerService binding through the linker, and getDependencies reports it as
 * a members-injection dependency. get then constructs the handler and calls injectMembers to
 * assign the field.
 */
package com.ixvevo.android.discover.utils;

import com.ixvevo.android.discover.analytics.TrackerService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ExternalIntentHandler}'s dependencies.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler>
    implements Provider<ExternalIntentHandler>, MembersInjector<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    super("com.ixvevo.android.discover.utils.ExternalIntentHandler", "members/com.ixvevo.android.discover.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  public void attach(Linker linker) {
    // This must run before get or injectMembers, because _trackerService stays null until then and
    // injection would throw.
    _trackerService = (Binding<TrackerService>)linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }
}
