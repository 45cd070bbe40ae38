/*
 * Wires the injected AnimatorSetFactory into a SlideshowAnimator through Dagger's binding API.
 * attach looks up the factory binding from the linker, getDependencies reports it as a members
 * dependency, and injectMembers copies the bound instance into the package-visible field.
 */
package com.ixvevo.android.discover.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for SlideshowAnimator.
 */
public final class SlideshowAnimator$$InjectAdapter
        extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator>
{
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter()
    {
        // The null provide key and the members key make this a members-only binding, and false
        // means it is not a singleton.
        super(null, "members/com.ixvevo.android.discover.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.ixvevo.android.discover.content.overlays.AnimatorSetFactory", SlideshowAnimator.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object)
    {
        // attach must have run first, or _animatorSetFactory is still null here.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
