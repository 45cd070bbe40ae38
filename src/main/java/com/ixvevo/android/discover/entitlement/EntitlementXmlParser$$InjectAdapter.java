/*
 * Supplies EntitlementXmlParser to the Dagger 1 object graph. attach looks up a LoggingService
 * binding and a members-only binding for BaseXmlParser. get builds the parser with the
 * LoggingService instance and then runs the BaseXmlParser member injection on it. attach must run
 * before get or injectMembers, since both bindings stay null until then.
 */
package com.ixvevo.android.discover.entitlement;

import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class EntitlementXmlParser$$InjectAdapter extends Binding<EntitlementXmlParser> implements MembersInjector<EntitlementXmlParser>, Provider<EntitlementXmlParser> {
  private Binding<LoggingService> loggingService;
  private Binding<BaseXmlParser> supertype;

  public EntitlementXmlParser$$InjectAdapter() {
    // The third argument true marks the binding as a singleton, so the graph keeps one shared
    // parser.
    super("com.ixvevo.android.discover.entitlement.EntitlementXmlParser", "members/com.ixvevo.android.discover.entitlement.EntitlementXmlParser", true, EntitlementXmlParser.class);
  }

  @Override
  public void attach(Linker linker) {
    loggingService = (Binding<LoggingService>) linker.requestBinding("com.ixvevo.android.discover.logging.LoggingService", EntitlementXmlParser.class);
    // The members/ key asks only for field injection into the superclass part, not for
    // constructing a BaseXmlParser.
    supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.ixvevo.android.discover.utils.BaseXmlParser", EntitlementXmlParser.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
    // The constructor dependency goes in the first set and the superclass member injection in the
    // second.
    injectMembersBindings.add(loggingService);
    injectMembersFieldBindings.add(supertype);
  }

  @Override
  public EntitlementXmlParser get() {
    EntitlementXmlParser result = new EntitlementXmlParser(loggingService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementXmlParser object) {
    supertype.injectMembers(object);
  }

}
