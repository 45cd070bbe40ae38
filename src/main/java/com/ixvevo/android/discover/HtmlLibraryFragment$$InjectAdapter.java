/*
 * Dagger binding that builds HtmlLibraryFragment instances and fills their three injected fields.
 * attach must run first, resolving each dependency binding by its fully qualified key;
 * getDependencies then reports those bindings as members-injection needs, and get or injectMembers
 * reads a value from each one.
 */
package com.ixvevo.android.discover;

import com.ixvevo.android.discover.analytics.TrackerServiceUtils;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements MembersInjector<HtmlLibraryFragment>, Provider<HtmlLibraryFragment> {
	private Binding<PreferencesService> _preferencesService;
	private Binding<SettingsService> _settingsService;
	private Binding<TrackerServiceUtils> _trackerServiceUtils;

	public HtmlLibraryFragment$$InjectAdapter() {
		// Arguments are the provide key, the members key, not a singleton, and the class used for
		// error reporting.
		super("com.ixvevo.android.discover.HtmlLibraryFragment", "members/com.ixvevo.android.discover.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
	}

	@Override
	public void attach(Linker linker) {
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", HtmlLibraryFragment.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", HtmlLibraryFragment.class);
		_trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members set is filled because the fragment is built with its no-argument
		// constructor and needs nothing for construction.
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_trackerServiceUtils);
	}

	@Override
	public HtmlLibraryFragment get() {
		// The fragment's own constructor also injects itself from the application graph, so its
		// fields are set once there and again by the next call.
		HtmlLibraryFragment result = new HtmlLibraryFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(HtmlLibraryFragment object) {
		object._preferencesService = _preferencesService.get();
		object._settingsService = _settingsService.get();
		object._trackerServiceUtils = _trackerServiceUtils.get();
	}
}
