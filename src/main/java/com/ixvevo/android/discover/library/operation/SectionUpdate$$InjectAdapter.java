/*
 * Dagger binding that builds SectionUpdate through its no-argument constructor and fills its
 * injected field. attach resolves the FolioFactory binding and BaseSectionDownload's members
 * binding. injectMembers sets _folioFactory first, then passes the object to the supertype binding
 * for the inherited fields. attach must therefore have run before get or injectMembers is called.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.model.FolioFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SectionUpdate}'s members.
 */
public final class SectionUpdate$$InjectAdapter
    extends Binding<SectionUpdate>
    implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The first key registers this class as the provider of SectionUpdate and the second as its
    // members injector; false marks the binding as not a singleton.
    super("com.ixvevo.android.discover.library.operation.SectionUpdate", "members/com.ixvevo.android.discover.library.operation.SectionUpdate", false, SectionUpdate.class);
  }

  @Override public void attach(Linker linker) {
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("com.ixvevo.android.discover.model.FolioFactory", SectionUpdate.class);
    // The supertype's members binding is requested without requiring it to declare injections, and
    // it is flagged as a library binding.
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.BaseSectionDownload", SectionUpdate.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings are listed as members-injection dependencies so the linker resolves them
    // before injection.
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(SectionUpdate object) {
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}
