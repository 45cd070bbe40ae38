/*
 * Fills FullscreenCustomVideoControls' injected members through the dagger binding API. attach
 * asks the Linker for the DeviceUtils binding and for the members-injection binding of
 * CustomVideoControls, and getDependencies reports both. injectMembers sets _deviceUtils and then
 * lets the parent binding inject the inherited fields.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter
    extends Binding<FullscreenCustomVideoControls>
        implements MembersInjector<FullscreenCustomVideoControls> {

    //region variables
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<CustomVideoControls> supertype;
    //endregion variables

    //region constructor
    public FullscreenCustomVideoControls$$InjectAdapter() {
        super(null,
            "members/com.ixvevo.android.discover.content.overlays.FullscreenCustomVideoControls",
            false,
            FullscreenCustomVideoControls.class);
    }
    //endregion constructor

    //region methods
    @Override
    public void attach(Linker linker) {
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
            "com.ixvevo.android.discover.utils.DeviceUtils",
	        FullscreenCustomVideoControls.class);
        // The members/ prefix on the key selects the superclass's field-injection binding, which
        // injectMembers calls after setting _deviceUtils.
        supertype = (Binding<CustomVideoControls>) linker.requestBinding(
            "members/com.ixvevo.android.discover.content.overlays.CustomVideoControls",
	        FullscreenCustomVideoControls.class,
	        false,
	        true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FullscreenCustomVideoControls object) {
        object._deviceUtils = _deviceUtils.get();
        supertype.injectMembers(object);
    }
    //endregion methods
}
