/*
 * Dagger binding that builds FolioFactory instances and fills their object graph field. attach
 * must run first, so it can request the ObjectGraph binding from the linker. get then constructs a
 * FolioFactory and passes it to injectMembers, which copies the resolved graph into the factory's
 * applicationGraph field. getDependencies reports the graph only as a members-injection
 * dependency.
 */
package com.ixvevo.android.discover.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<FolioFactory>} implementation which satisfies Dagger's infrastructure
 * requirements including:
 * <ul>
 * <li>Injecting the dependencies of FolioFactory</li>
 * </ul>
 *
 */
public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {

    private Binding<ObjectGraph> applicationGraph;

    public FolioFactory$$InjectAdapter() {
        // The arguments give the provider key, the members key, singleton true, and the class that
        // requires them.
        super("com.ixvevo.android.discover.model.FolioFactory", "members/com.ixvevo.android.discover.model.FolioFactory", true, FolioFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(applicationGraph);
    }

    @Override
    public FolioFactory get() {
        // Built with the no-argument constructor and then injected, so the graph field is set
        // before the instance is returned.
        FolioFactory result = new FolioFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(FolioFactory angleFactory) {
        angleFactory.applicationGraph = applicationGraph.get();
    }
}
