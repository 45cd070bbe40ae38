/*
 * Lets the Dagger object graph create and member-inject Section objects. attach resolves the
 * members binding for ContentImpl, and getDependencies reports it as the only dependency. get
 * builds a Section with its package-private no-argument constructor and passes it to
 * injectMembers, which hands all instance injection to that ContentImpl binding. attach must run
 * before get or injectMembers, since the binding field is null until then.
 */
package com.ixvevo.android.discover.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Section$$InjectAdapter extends Binding<Section> implements MembersInjector<Section>, Provider<Section> {
  private Binding<ContentImpl> supertype;

  public Section$$InjectAdapter() {
    super("com.ixvevo.android.discover.model.Section", "members/com.ixvevo.android.discover.model.Section", false, Section.class);
  }

  @Override public void attach(Linker linker) {
    supertype = (Binding<ContentImpl>) linker.requestBinding("members/com.ixvevo.android.discover.model.ContentImpl", Section.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override public Section get() {
    Section result = new Section();
    // Injection runs before the object is returned, so callers never receive a Section whose
    // inherited members are still unset.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Section object) {
    supertype.injectMembers(object);
  }

}
