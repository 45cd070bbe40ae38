/*
 * Dagger binding that creates LibraryActivity instances and injects its eight own fields plus
 * those inherited from PurchasingActivity. attach resolves each dependency by its fully qualified
 * key, including a members-only binding for the superclass; getDependencies lists all nine
 * bindings as members-injection needs, and injectMembers assigns this class's fields before
 * delegating the inherited ones to the superclass binding. attach has to run before get or
 * injectMembers, since every binding field is null until then.
 */
package com.ixvevo.android.discover;

import com.ixvevo.android.discover.auth.AuthProgressDialogFactory;
import com.ixvevo.android.discover.auth.AuthenticationHandlerFactory;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.purchasing.PurchasingActivity;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements MembersInjector<LibraryActivity>, Provider<LibraryActivity> {
	private Binding<AssetUtils> _assetUtils;
	private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
	private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<LibraryModel> _libraryModel;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<SettingsService> _settingsService;
	/**
	 * Binding for PurchasingActivity's injectable members, used to fill fields declared on the
	 * superclass.
	 */
	private Binding<PurchasingActivity> supertype;

	public LibraryActivity$$InjectAdapter() {
		// Registered under both the provide key and the members key, and not as a singleton.
		super("com.ixvevo.android.discover.LibraryActivity", "members/com.ixvevo.android.discover.LibraryActivity", false, LibraryActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.DeviceUtils", LibraryActivity.class);
		_libraryModel = (Binding<LibraryModel>) linker.requestBinding("com.ixvevo.android.discover.library.model.LibraryModel", LibraryActivity.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("com.ixvevo.android.discover.utils.ExternalIntentHandler", LibraryActivity.class);
		_authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthenticationHandlerFactory", LibraryActivity.class);
		_authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("com.ixvevo.android.discover.auth.AuthProgressDialogFactory", LibraryActivity.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", LibraryActivity.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", LibraryActivity.class);
		_assetUtils = (Binding<AssetUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AssetUtils", LibraryActivity.class);
		// Requested by its members key with mustHaveInjections false and library true, so the
		// superclass may have no injectable fields of its own and the binding is not reported as
		// unused.
		supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/com.ixvevo.android.discover.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_libraryModel);
		injectMembersBindings.add(_externalIntentHandler);
		injectMembersBindings.add(_authenticationHandlerFactory);
		injectMembersBindings.add(_authProgressDialogFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_assetUtils);
		// Listed so the linker resolves the superclass binding before this adapter is used.
		injectMembersBindings.add(supertype);
	}

	@Override
	public LibraryActivity get() {
		// Built with the no-argument constructor, which already injects the activity through the
		// application graph before the fields are assigned again.
		LibraryActivity result = new LibraryActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(LibraryActivity object) {
		object._deviceUtils = _deviceUtils.get();
		object._libraryModel = _libraryModel.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
		object._authProgressDialogFactory = _authProgressDialogFactory.get();
		object._networkUtils = _networkUtils.get();
		object._settingsService = _settingsService.get();
		object._assetUtils = _assetUtils.get();
		// Fills fields declared on PurchasingActivity, which this adapter does not assign itself.
		supertype.injectMembers(object);
	}
}
