/*
 * Injects the members of BaseFolioDownload through Dagger 1. The constructor registers a members
 * key with a null provide key, so this binding fills fields of an existing object and never
 * creates one. attach asks the Linker for one binding per injected field, plus the Operation
 * members binding. getDependencies reports all of these to the graph so they can be checked and
 * linked. injectMembers then copies each binding's value into the matching field and hands the
 * object on to the Operation binding. attach must run before injectMembers, because every binding
 * field stays null until it does.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.analytics.TrackerService;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.logging.LoggingService;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.NotificationHelper;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<BaseFolioDownload>} that injects the members of BaseFolioDownload.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {

	private Binding<AlertUtils> _alertUtils;
	private Binding<BitmapFactory> _bitmapFactory;
	private Binding<DistributionService> _distributionService;
	private Binding<DownloadManager> _downloadManager;
	private Binding<BackgroundExecutor> _executor;
	private Binding<FileUtils> _fileUtils;
	private Binding<FolioPreviewProvider> _folioPreviewProvider;
	private Binding<FolioXmlReader> _folioXmlReader;
	private Binding<LoggingService> _loggingService;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<NotificationHelper> _notificationHelper;
	private Binding<OperationFactory> _operationFactory;
	private Binding<PersistenceUtils> _persistenceUtils;
	private Binding<PreferencesService> _preferencesService;
	private Binding<SettingsService> _settingsService;
	private Binding<StorageUtils> _storageUtils;
	private Binding<StreamFactory> _streamFactory;
	private Binding<TrackerService> _trackerService;
	/**
	 * Members binding of the superclass Operation, used last in injectMembers so that Operation's
	 * own injected fields get filled as well.
	 */
	private Binding<Operation> supertype;

	public BaseFolioDownload$$InjectAdapter() {
		// The "members/" key marks a members-injection binding. false means the binding is not a
		// singleton, and the class argument is recorded as the one that requires it.
		super(null, "members/com.ixvevo.android.discover.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified type name, which is how Dagger 1 keys an unqualified
		// type. BaseFolioDownload.class is passed as the requester so link errors can name it.
		_persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("com.ixvevo.android.discover.library.operation.PersistenceUtils", BaseFolioDownload.class);
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.ixvevo.android.discover.library.operation.OperationFactory", BaseFolioDownload.class);
		_downloadManager = (Binding<DownloadManager>) linker.requestBinding("com.ixvevo.android.discover.library.operation.DownloadManager", BaseFolioDownload.class);
		_distributionService = (Binding<DistributionService>) linker.requestBinding("com.ixvevo.android.discover.distribution.DistributionService", BaseFolioDownload.class);
		_notificationHelper = (Binding<NotificationHelper>) linker.requestBinding("com.ixvevo.android.discover.utils.NotificationHelper", BaseFolioDownload.class);
		_bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.ixvevo.android.discover.image.BitmapFactory", BaseFolioDownload.class);
		_trackerService = (Binding<TrackerService>) linker.requestBinding("com.ixvevo.android.discover.analytics.TrackerService", BaseFolioDownload.class);
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.NetworkUtils", BaseFolioDownload.class);
		_alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.AlertUtils", BaseFolioDownload.class);
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.FileUtils", BaseFolioDownload.class);
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.ixvevo.android.discover.configuration.SettingsService", BaseFolioDownload.class);
		_streamFactory = (Binding<StreamFactory>) linker.requestBinding("com.ixvevo.android.discover.utils.factories.StreamFactory", BaseFolioDownload.class);
		_folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.StorageUtils", BaseFolioDownload.class);
		_loggingService = (Binding<LoggingService>) linker.requestBinding("com.ixvevo.android.discover.logging.LoggingService", BaseFolioDownload.class);
		_preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.ixvevo.android.discover.utils.PreferencesService", BaseFolioDownload.class);
		_folioPreviewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("com.ixvevo.android.discover.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
		// This binding is requested by its members key, so it injects Operation's fields into the
		// given object instead of supplying an Operation instance.
		supertype = (Binding<Operation>) linker.requestBinding("members/com.ixvevo.android.discover.library.operation.Operation", BaseFolioDownload.class, false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into injectMembersBindings and none into getBindings, because they
		// feed field injection rather than a constructor.
		injectMembersBindings.add(_persistenceUtils);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_downloadManager);
		injectMembersBindings.add(_distributionService);
		injectMembersBindings.add(_notificationHelper);
		injectMembersBindings.add(_bitmapFactory);
		injectMembersBindings.add(_trackerService);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_alertUtils);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_streamFactory);
		injectMembersBindings.add(_folioXmlReader);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_loggingService);
		injectMembersBindings.add(_preferencesService);
		injectMembersBindings.add(_folioPreviewProvider);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(BaseFolioDownload object) {
		// The fields are assigned directly from this class in the same package, so they must stay
		// non-private in BaseFolioDownload.
		object._persistenceUtils = _persistenceUtils.get();
		object._operationFactory = _operationFactory.get();
		object._downloadManager = _downloadManager.get();
		object._distributionService = _distributionService.get();
		object._notificationHelper = _notificationHelper.get();
		object._bitmapFactory = _bitmapFactory.get();
		object._trackerService = _trackerService.get();
		object._executor = _executor.get();
		object._networkUtils = _networkUtils.get();
		object._alertUtils = _alertUtils.get();
		object._fileUtils = _fileUtils.get();
		object._settingsService = _settingsService.get();
		object._streamFactory = _streamFactory.get();
		object._folioXmlReader = _folioXmlReader.get();
		object._storageUtils = _storageUtils.get();
		object._loggingService = _loggingService.get();
		object._preferencesService = _preferencesService.get();
		object._folioPreviewProvider = _folioPreviewProvider.get();
		// The subclass fields are set first, and then the superclass binding fills whatever
		// Operation itself declares with @Inject.
		supertype.injectMembers(object);
	}

}
