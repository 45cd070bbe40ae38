package com.ixvevo.android.discover.entitlement;

import com.ixvevo.android.discover.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link DirectEntitlementParser} which supports method and
 * field injections.
 */
public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser>
    implements MembersInjector<DirectEntitlementParser>, Provider<DirectEntitlementParser> {
  /**
   * The base class binding is used only for members injection. It takes no part in construction.
   */
  private Binding<BaseXmlParser> supertype;

  public DirectEntitlementParser$$InjectAdapter() {
    // Provide key, members key, singleton flag (true, to match @Singleton) and the class that
    // requires this binding.
    super("com.ixvevo.android.discover.entitlement.DirectEntitlementParser", "members/com.ixvevo.android.discover.entitlement.DirectEntitlementParser", true, DirectEntitlementParser.class);
  }

  /**
   * Used internally by the Dependency Injection library to link the different
   * Bindings together.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Requests the base class through its members key, because only its fields and methods are
    // injected. The flags do not require it to have injections and mark it as a library binding.
    supertype = (Binding<BaseXmlParser>)linker.requestBinding("members/com.ixvevo.android.discover.utils.BaseXmlParser", DirectEntitlementParser.class, false, true);
  }

  /**
   * Used internally by the Dependency Injection library to gather the
   * dependencies for this binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectTypeBindings) {
    // Listed as an injection binding because it feeds injectMembers, not the constructor.
    injectTypeBindings.add(supertype);
  }

  /**
   * Used internally by the Dependency Injection library to provide a proxy for
   * a Singleton Binding.
   */
  @Override
  public DirectEntitlementParser get() {
    // The constructor takes no arguments, so base class injection must follow before the instance
    // is handed out.
    DirectEntitlementParser result = new DirectEntitlementParser();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally by the Dependency Injection library to perform
   * member-injections on the supplied object.
   */
  @Override
  public void injectMembers(DirectEntitlementParser object) {
    // All member injection is delegated to the base class.
    supertype.injectMembers(object);
  }

}
