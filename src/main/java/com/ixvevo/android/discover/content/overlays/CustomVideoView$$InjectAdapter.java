/*
 * Fills CustomVideoView's two injected fields through the dagger binding API. attach must run
 * first: it asks the Linker for the SignalFactory and MediaUtils bindings by their class-name
 * keys. getDependencies then reports both as members-injection dependencies, and injectMembers
 * copies each binding's current value into the view's package-private fields.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter
    extends Binding<CustomVideoView>
        implements MembersInjector<CustomVideoView> {

    //region variables
    private Binding<SignalFactory> _signalFactory;
    private Binding<MediaUtils> _mediaUtils;
    //endregion variables

    //region constructor
    public CustomVideoView$$InjectAdapter() {
        // A null provide key together with the members key means this binding only fills the
        // fields of an existing CustomVideoView; the false flag marks it as not a singleton.
        super(null,
            "members/com.ixvevo.android.discover.content.overlays.CustomVideoView",
            false,
            CustomVideoView.class);
    }
    //endregion constructor

    //region methods
    @Override
    public void attach(Linker linker) {
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
            "com.ixvevo.android.discover.signal.SignalFactory",
	        CustomVideoView.class);
        _mediaUtils = (Binding<MediaUtils>) linker.requestBinding(
            "com.ixvevo.android.discover.utils.MediaUtils",
	        CustomVideoView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_mediaUtils);
    }

    @Override
    public void injectMembers(CustomVideoView object) {
        object._signalFactory = _signalFactory.get();
        object._mediaUtils = _mediaUtils.get();
    }
    //endregion methods
}
