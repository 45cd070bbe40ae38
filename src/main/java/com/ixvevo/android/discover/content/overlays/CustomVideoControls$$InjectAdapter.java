/*
 * Dagger members-injection binding for CustomVideoControls: attach asks the linker for the
 * SignalFactory binding, getDependencies reports it as an injection dependency, and injectMembers
 * writes its value into the view's field. attach must run before injectMembers, because the
 * binding is null until then.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls> implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;

	public CustomVideoControls$$InjectAdapter() {
		// A null provide key with a "members/" key makes this a members-only binding, and false
		// marks it as not a singleton.
		super(null, "members/com.ixvevo.android.discover.content.overlays.CustomVideoControls", false, CustomVideoControls.class);
	}

	@Override public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.ixvevo.android.discover.signal.SignalFactory", CustomVideoControls.class);
	}

	@Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		injectBindings.add(_signalFactory);
	}

	@Override public void injectMembers(CustomVideoControls object) {
		object._signalFactory = _signalFactory.get();
	}
}
