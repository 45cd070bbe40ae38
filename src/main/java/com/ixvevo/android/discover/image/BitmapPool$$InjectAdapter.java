package com.ixvevo.android.discover.image;

import com.ixvevo.android.discover.utils.BitmapUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * GENERATED DO NOT modify
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool>
{
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<BitmapUtils> _bitmapUtils;

    public BitmapPool$$InjectAdapter()
    {
        // The first key names the provided type and the second its members. true marks the binding
        // a singleton, matching @Singleton on BitmapPool.
        super("com.ixvevo.android.discover.image.BitmapPool", "members/com.ixvevo.android.discover.image.BitmapPool", true, BitmapPool.class);
    }

    /** Used internally to link bindings/providers together at run time according to their dependency graph. */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker)
    {
        // The keys must match the fully qualified class names of the injected fields' types.
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", BitmapPool.class);
        _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.BitmapUtils", BitmapPool.class);
    }

    /** Used internally to fetch object graphs for injecting Methods */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings,  Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_bitmapUtils);
    }

    /** Returns a fully injected instance of this dependency. */
    @Override
    public BitmapPool get()
    {
        // The constructor already injects through the application graph. injectMembers then
        // assigns the same two fields again.
        BitmapPool result = new BitmapPool();
        injectMembers(result);
        return result;
    }

    /** Injects any {@link Inject} annotated fields in the given instance */
    @Override
    public void injectMembers(BitmapPool object)
    {
        object._deviceUtils = _deviceUtils.get();
        object._bitmapUtils = _bitmapUtils.get();
    }
}
