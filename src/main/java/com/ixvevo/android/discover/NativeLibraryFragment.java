/*
 * Shows the user's library of folios as a cover grid, with a progress bar, an options menu and an
 * optional info panel, and drives library refresh, sign-in, sign-out and subscription purchase.
 * Dependencies are injected in the constructor, and the instance is retained across activity
 * recreation. Signal handlers registered in onCreate and removed in onDestroy react to
 * library-model, network and authentication changes; they may run off the UI thread, so view work
 * is posted through ThreadUtils. updateLibrary is the single refresh path, reached from onResume,
 * reconnection, and successful sign-in or subscribe. Grid preview caching lives between onStart
 * and onStop.
 */
package com.ixvevo.android.discover;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.adobe.widget.ProgressBar;
import com.google.common.base.Strings;
import com.ixvevo.android.discover.analytics.TrackerServiceUtils;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.auth.ISignInHandler;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.CoverAdapter;
import com.ixvevo.android.discover.library.CoverGridView;
import com.ixvevo.android.discover.library.LibraryInfoView;
import com.ixvevo.android.discover.library.PreviewCachingStrategy;
import com.ixvevo.android.discover.library.PreviewCachingStrategyFactory;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.model.LibraryViewModel;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationState;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.library.operation.SignOut;
import com.ixvevo.android.discover.library.operation.Subscribe;
import com.ixvevo.android.discover.library.operation.exceptions.DistributionException;
import com.ixvevo.android.discover.library.operation.exceptions.PurchasingException;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.library.settings.SettingsActivity;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.placeholder.SdcardBrowserActivity;
import com.ixvevo.android.discover.purchasing.PurchasingService;
import com.ixvevo.android.discover.purchasing.PurchasingServiceFactory;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.AlertUtils;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.ExternalIntentHandler;
import com.ixvevo.android.discover.utils.NetworkUtils;
import com.ixvevo.android.discover.utils.PdfUtils;
import com.ixvevo.android.discover.utils.PreferencesService;
import com.ixvevo.android.discover.utils.UriUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.List;

import javax.inject.Inject;

public class NativeLibraryFragment extends Fragment implements ISignInHandler
{
	/**
	 * Because this is a final false, onCreateOptionsMenu always removes the search item, and
	 * setupSearchView is never reached from the code here.
	 */
	private final boolean _folioFilterOn = false;

	@Inject PreviewCachingStrategyFactory _cachingStrategyFactory;
	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;
	@Inject ExternalIntentHandler _externalIntentHandler;
	@Inject DeviceUtils _deviceUtils;
	@Inject SettingsService _settingsService;
	@Inject PurchasingServiceFactory _purchasingServiceFactory;
	@Inject FolioPreviewProvider _previewProvider;
	@Inject AuthenticationProvider _authenticationProvider;
	@Inject BackgroundExecutor _executor;
	@Inject NetworkUtils _networkUtils;
	@Inject BitmapFactory _bitmapFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject PreferencesService _preferencesService;
	@Inject TrackerServiceUtils _trackerServiceUtils;
	@Inject AlertUtils _alertUtils;

	private ProgressBar _progressBar;
	private CoverGridView _gridView;
	/**
	 * Non-null only between onStart and onStop; each start creates a new strategy bound to the
	 * current grid.
	 */
	private PreviewCachingStrategy _cachingStrategy = null;
	private SearchView _searchView;
	private MenuItem _searchItem;
	/**
	 * Set back to true on every onStart and cleared only when a LibraryUpdate completes. The
	 * network handler reads it to decide whether a reconnection should trigger another refresh.
	 */
	private boolean _libraryUpdateNeeded = true;
	/**
	 * Stays false until the menu has been built once. workaroundMenuPrerendering skips
	 * invalidation while it is false, since there is no menu to rebuild yet.
	 */
	private boolean _optionsMenuCreated = false;
	/**
	 * Holds the metered-connection prompt while it is on screen so updateLibrary does not stack a
	 * second one; every button of that dialog resets it to null.
	 */
	private AlertDialog _meteredAlertDialog = null;
	private LibraryInfoView _libraryInfoView;

	public NativeLibraryFragment()
	{
		// Injection happens here rather than in onCreate, so the injected fields are usable as
		// soon as the object exists. This requires the application graph to be ready before any
		// fragment is constructed.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		// A retained fragment is not destroyed when its activity is recreated, so onCreate and
		// onDestroy run once per fragment. That keeps the signal registrations below paired
		// exactly once.
		this.setRetainInstance(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Without this call the host never calls onCreateOptionsMenu or onPrepareOptionsMenu for
		// this fragment.
		this.setHasOptionsMenu(true);

		// Both library-model handlers watch isCurrentlySubscribed and call
		// workaroundMenuPrerendering for it; only the first one also tracks state-changing
		// operations.
		_libraryModel.getChangedSignal().add(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().add(_authChangeHandler);
		_libraryModel.getChangedSignal().add(_subscribedChangeHandler);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// The handlers are final or never reassigned, so the same instances added in onCreate are
		// the ones removed here.
		_libraryModel.getChangedSignal().remove(_libraryChangeHandler);
		_networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
		_authenticationProvider.getAuthenticationChangedSignal().remove(_authChangeHandler);
		_libraryModel.getChangedSignal().remove(_subscribedChangeHandler);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.gridlibrary_fragment, container, false);

		_progressBar = (ProgressBar) view.findViewById(R.id.gridlibrary_fragment_progress);
		_progressBar.setIndeterminate(true);

		_gridView = (CoverGridView) view.findViewById(R.id.gridlibrary_fragment_gridView);

		// The info view exists only in this configuration; otherwise _libraryInfoView stays null.
		// setupLibraryInfoView checks the same flag before it touches the view.
		if ( _settingsService.isAdobeContentViewer() )
		{
			// Inflate the LibraryInfoView into its frame.
			FrameLayout emptyInstructionsFrame = (FrameLayout) view.findViewById(R.id.gridlibrary_fragment_empty_instructions_frame);
			inflater.inflate(R.layout.library_info_view, emptyInstructionsFrame);
			_libraryInfoView = (LibraryInfoView) view.findViewById(R.id.gridlibrary_fragment_library_info_view);
			_libraryInfoView.setOnLinkClickListener(_onLinkClickListener);
			setupLibraryInfoView();
		}

		// The adapter is built over the view model's current folio list before the asynchronous
		// refresh is requested, so the grid shows existing covers at once and updates when the
		// refresh arrives.
		CoverAdapter adapter = new CoverAdapter(this.getActivity(), _libraryViewModel, _previewProvider, _libraryViewModel.getDisplayableFolios());
		_libraryViewModel.updateDisplayableFoliosAsync();
		this._gridView.setAdapter(adapter);

		return view;
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Each start allows one more refresh on reconnection, even if an earlier update already
		// completed.
		_libraryUpdateNeeded = true;

		// onStart runs after onCreateView, so _gridView is set here. The strategy listens both to
		// adapter data changes and to grid scrolling.
		_cachingStrategy = _cachingStrategyFactory.create(_gridView);
		_gridView.getAdapter().registerDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(_cachingStrategy);
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Either value may be null when unset. The prompt appears only when the setting is
		// explicitly true and the user has never answered, that is, when the stored permission is
		// null.
		Boolean showEnableDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
		if (showEnableDialog != null && showEnableDialog)
		{
			Boolean pref = _preferencesService.getBoolean(R.string.key_statistics_relay_permission);
			if (pref == null)
			{
				//Prompt user to allow/disallow tracking
				_trackerServiceUtils.showEnableUsageTrackerPrompt(this.getActivity());
			}
		}

		// Every resume requests a refresh, subject to the metered-connection check in
		// updateLibrary.
		updateLibrary();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The same strategy instance must be unregistered before the field is cleared, or the
		// adapter would keep notifying an observer this fragment no longer tracks.
		_gridView.getAdapter().unregisterDataSetObserver(_cachingStrategy);
		_gridView.setOnScrollListener(null);
		_cachingStrategy = null;
		_previewProvider.stopCachingAndClearMemoryCache();
		_bitmapFactory.releaseResources(false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);

		inflater.inflate(R.menu.library_menu, menu);

		// The sign-in item is removed when no integrator id is set but an account id is. For
		// example, IntegratorId empty and AccountId "x" removes it, while both empty keeps it.
		if (Strings.isNullOrEmpty(_settingsService.getString("IntegratorId")) &&
				! Strings.isNullOrEmpty(_settingsService.getString("AccountId")))
		{
			menu.removeItem(R.id.library_menu_sign_in);
		}

		// With no default subscription product configured the item is removed, and
		// onPrepareOptionsMenu then finds it null and skips it.
		if (Strings.isNullOrEmpty(_settingsService.getString("Marketplace/Amazon/DefaultSubscription")))
		{
			menu.removeItem(R.id.library_menu_subscription);
		}

		String privacyUrl = _settingsService.getString("PrivacyPolicyUrl");
		// The privacy item is kept only for a valid URI that is not a file URI.
		if (! UriUtils.isUriValid(privacyUrl) || UriUtils.isFileUriValid(privacyUrl)) {
			menu.removeItem(R.id.library_menu_privacy_policy);
		}

		// These four items are removed on every build, so their branches in onOptionsItemSelected
		// cannot be reached through this menu.
		menu.removeItem(R.id.library_menu_more_info);
		menu.removeItem(R.id.library_menu_update);
		menu.removeItem(R.id.library_menu_engrave);
		menu.removeItem(R.id.library_menu_muPDF);

		if (!_folioFilterOn)
		{
			menu.removeItem(R.id.library_menu_search);
		}
		else
		{
			_searchItem = menu.findItem(R.id.library_menu_search);
			setupSearchView();
		}

		_optionsMenuCreated = true;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);

		// update sign-in menu item in case it's changed
		MenuItem signInItem = menu.findItem(R.id.library_menu_sign_in);
		// The item is null when onCreateOptionsMenu removed it.
		if (signInItem != null)
		{
			if (_libraryModel.isSignedIn())
			{
				signInItem.setTitle(getResources().getString(R.string.action_sign_out));
			} else
			{
				signInItem.setTitle(getResources().getString(R.string.action_sign_in));
			}
		}

		// check on subscription menu item
		MenuItem subItem = menu.findItem(R.id.library_menu_subscription);
		if ( subItem != null )
		{
			// The subscription item stays hidden while the user is subscribed and reappears when
			// that changes and the menu is invalidated.
			if ( _libraryModel.isCurrentlySubscribed())
			{
				subItem.setVisible(false);
			}
			else
			{
				subItem.setVisible(true);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// A single item toggles: it signs out when signed in and opens the authentication UI
		// otherwise. Every branch falls through to the super result.
		if (item.getItemId() == R.id.library_menu_sign_in)
		{
			if (_libraryModel.isSignedIn())
			{
				_libraryModel.signOut();
			}
			else
			{
				showAuthentication();
			}
		}
		else if ( item.getItemId() == R.id.library_menu_subscription )
		{
			showSubscription();
		}
		else if ( item.getItemId() == R.id.library_menu_privacy_policy)
		{
			Uri uri = Uri.parse(_settingsService.getString("PrivacyPolicyUrl"));
			_externalIntentHandler.handleUriWithAnalytics(uri, null, OverlayType.APPLICATION);
		}
		else if (item.getItemId() == R.id.library_menu_about)
		{
			showAboutDialog();
		}
		else if (item.getItemId() == R.id.library_menu_more_info)
		{
			Intent myIntent = new Intent(this.getActivity(), SdcardBrowserActivity.class);
			this.startActivityForResult(myIntent, 0);
		}
		else if (item.getItemId() == R.id.library_menu_update)
		{
			updateLibrary();
		}
		else if (item.getItemId() == R.id.library_menu_engrave)
		{
			// These toggles flip static flags, so they affect the whole process, not just this
			// fragment.
			PdfUtils.engraveRenderedDuration = !PdfUtils.engraveRenderedDuration;
		}
		else if (item.getItemId() == R.id.library_menu_muPDF)
		{
			PdfUtils.enableMuPDF = !PdfUtils.enableMuPDF;
		}
		else if (item.getItemId() == R.id.library_menu_debug_settings)
		{
			Intent preferenceActivity = new Intent(this.getActivity(), SettingsActivity.class);
			// With the reorder flag, an existing settings activity in the task is brought forward
			// instead of a second one being started.
			preferenceActivity.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			this.startActivityForResult(preferenceActivity, 0);
		}

		return super.onOptionsItemSelected(item);
	}

	public void showAuthentication()
	{
		// getActivity is null when the fragment is detached, so instanceof is false and nothing
		// happens then or under any other host.
		if (this.getActivity() instanceof LibraryActivity)
		{
			((LibraryActivity)this.getActivity()).showAuthentication();
		}
	}

	public void showSubscription()
	{
		// The activity is read once on the calling thread, and the background task uses that
		// reference.
		final LibraryActivity activity = (LibraryActivity)this.getActivity();
		// The purchase runs on the background executor. An ERROR response is only logged; any
		// other response is passed to subscribe, and any exception is caught and logged so it does
		// not escape the task.
		_executor.execute(new Runnable()
		{
			@Override
			public void run()
			{
				try {
					final String productId = _settingsService.getString("Marketplace/Amazon/DefaultSubscription");
					final PurchasingService purchasingService = _purchasingServiceFactory.getPurchasingService();
					PurchasingService.PurchaseResponse response = purchasingService.purchase(activity, productId, "");
					if (response.response == PurchasingService.Response.ERROR)
					{
						DpsLog.i(DpsLogCategory.PURCHASING, "Subscription dialog cancelled or failed.");
					}
					else {
						subscribe(productId, response);
					}
				} catch(Exception e) {
					DpsLog.i(DpsLogCategory.PURCHASING, e, "[%s] Something went wrong while purchasing a subscription %s",_settingsService.getString("Marketplace/Amazon/DefaultSubscription"));
				}
			}
		});
	}

	private void showAboutDialog()
	{
		// The message holds the app name and a blank line, then the marketing version if present,
		// then the client version in parentheses or, when it is empty, the viewer version with a
		// "v" prefix. For example, marketing "2.1" with an empty client version gives the name, a
		// blank line, "2.1", then a line "(v…)".
		String message = this.getResources().getString(R.string.app_name) + "\n\n";
		String marketingVersion = _deviceUtils.getMarketingVersion();

		if (!Strings.isNullOrEmpty(marketingVersion))
		{
			message += marketingVersion;
		}

		String clientVersion = _deviceUtils.getClientVersion();
		if (!clientVersion.isEmpty())
		{
			message += "\n(" + clientVersion + ")";
		}
		else
		{
			message += "\n(v" + MainApplication.VIEWER_VERSION.toCompactString() + ")";
		}

		if (_settingsService.isAdobeContentViewer())
		{
			message += "\n\n";
			message += this.getResources().getString(R.string.about_attributions);
		}

		// This uses the application's current activity rather than getActivity, and only logs when
		// there is none.
		Activity currentActivity = MainApplication.getCurrentActivity();
		if (currentActivity != null)
		{
			new AlertDialog.Builder(currentActivity).setMessage(message)
					.setPositiveButton(R.string.purchasing_dialog_ok_button_text, null).show();
		}
		else
		{
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
		}
	}

	private void alert(final int messageId)
	{
		final Activity activity = this.getActivity();
		// alert is called from a signal handler that may be off the UI thread, so the dialog is
		// built in the posted runnable.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// A message id of 0 means there is no message to show, so nothing is displayed.
				if (messageId != 0)
				{
					new AlertDialog.Builder(activity).setMessage(messageId)
							.setPositiveButton(R.string.purchasing_dialog_ok_button_text, null).show();
				}
			}
		});
	}

	private void workaroundMenuPrerendering()
	{
		// Invalidating makes the activity call onCreateOptionsMenu and onPrepareOptionsMenu again,
		// which refreshes the sign-in title and the subscription visibility.
		if (_optionsMenuCreated)
		{
			// Rebuild the options menu so it reflects the changed state.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// By the time the runnable runs, the fragment may have been detached.
					if (NativeLibraryFragment.this.getActivity() != null)
					{
						NativeLibraryFragment.this.getActivity().invalidateOptionsMenu();
					}
				}
			});
		}
	}

	private void setupLibraryInfoView()
	{
		if ( _settingsService.isAdobeContentViewer() )
		{
			// LibraryInfoView should be shown if user is not yet signed in and no folios are present.
			final boolean isSignedIn = _authenticationProvider.isAuthenticated();
			// For example, a signed-out user with three folios gets an invisible panel. INVISIBLE
			// keeps the panel's layout space.
			final boolean hasFolios = ! _libraryModel.getFolios().isEmpty();

			final boolean shouldBeVisible = ! isSignedIn && ! hasFolios;

			if (shouldBeVisible)
			{
				_libraryInfoView.setVisibility(View.VISIBLE);
			}
			else
			{
				_libraryInfoView.setVisibility(View.INVISIBLE);
			}
		}
	}

	private void runOnUiThread(final Runnable runnable)
	{
		// Every view change made by a signal handler goes through here.
		_threadUtils.runOnUiThread(runnable);
	}

	private final Signal.Handler<List<PropertyChange<LibraryModel>>> _libraryChangeHandler =
			new Signal.Handler<List<PropertyChange<LibraryModel>>>()
			{
				@Override
				public void onDispatch(List<PropertyChange<LibraryModel>> value)
				{
					// A batch can carry several property changes, and each one is checked
					// independently.
					for (PropertyChange<LibraryModel> change : value)
					{
						// This property is used to track any operation that will dramatically change folios.
						// For example, a sign-out, subscribe, or library update change all folio state.
						if (change.getPropertyName().equals("currentStateChangingOperation"))
						{
							// The operation is read from the model at dispatch time. If it is
							// null, none of the instanceof tests match and nothing is attached.
							Operation operation = _libraryModel.getCurrentStateChangingOperation();
							if (operation instanceof LibraryUpdate ||
									operation instanceof SignOut ||
									operation instanceof Subscribe)
							{
								// addOnce attaches the done handler for this operation only, and
								// that handler hides the progress bar shown here.
								operation.getWorkDoneSignal().addOnce(_libraryOperationDoneHandler);
								runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										_progressBar.setVisibility(View.VISIBLE);
									}
								});
							}

							if (operation instanceof Subscribe)
							{
								// A Subscribe gets both the done handler and the exception handler
								// on the same work-done signal, so a failed purchase both hides
								// the progress bar and may raise an alert.
								Subscribe subscribe = (Subscribe)operation;
								subscribe.getWorkDoneSignal().addOnce(_subscribeExceptionHandler);
							}
						}
						if (change.getPropertyName().equals("isCurrentlySubscribed"))
						{
							workaroundMenuPrerendering();
						}
					}
				}
			};

	private final Signal.Handler<Operation<Void>> _subscribeExceptionHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> value)
		{
			// Only a PurchasingException leads to an alert; other throwables and a null are
			// ignored here.
			Throwable throwable = value.getThrowable();
			if (throwable instanceof PurchasingException)
			{
				PurchasingException purchasingException = (PurchasingException) throwable;
				alert(purchasingException.getAlertMessageId());
			}
		}
	};

	private final Signal.Handler<NetworkInfo> _networkChangeHandler = new Signal.Handler<NetworkInfo>()
	{

		@Override
		public void onDispatch(NetworkInfo value)
		{
			// An update starts only if one is still needed, the new network info is present and
			// connected, and no state-changing operation such as a sign-out is already running.
			if (_libraryUpdateNeeded && value != null && value.isConnected() &&
					_libraryModel.getCurrentStateChangingOperation() == null)
			{
				updateLibrary();
			}
		}
	};

	private final Signal.Handler<Operation<Void>> _libraryOperationDoneHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> value)
		{
			// Only a LibraryUpdate changes _libraryUpdateNeeded. On completion, later
			// reconnections stop triggering refreshes until the next onStart. A failure whose
			// error code is INVALID_TICKET signs the user out.
			if (value instanceof LibraryUpdate)
			{
				if (value.getState() == OperationState.COMPLETED)
				{
					_libraryUpdateNeeded = false;
				}
				else // Operation did not complete successfully
				{
					Throwable throwable = value.getThrowable();
					if (throwable instanceof DistributionException)
					{
						DistributionException distributionException = (DistributionException)throwable;
						if (distributionException.getErrorCode() == ViewerExceptionCode.INVALID_TICKET)
						{
							_libraryModel.signOut();
						}
					}
				}
			}

			// This runs for every operation type that attached this handler, not just for updates.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					_progressBar.setVisibility(View.INVISIBLE);

					setupLibraryInfoView();
				}
			});
		}
	};

	private Signal.Handler<Boolean> _authChangeHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public
		void onDispatch(Boolean value)
		{
			// The menu is rebuilt because the sign-in title depends on the authentication state.
			workaroundMenuPrerendering();

			// We need to update LibraryInfoView regardless of whether not user signed in or out,
			// to show correct text even if the user has library items.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setupLibraryInfoView();
				}
			});

		}
	};

	private Signal.Handler<List<PropertyChange<LibraryModel>>> _subscribedChangeHandler = new Signal.Handler<List<PropertyChange<LibraryModel>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<LibraryModel>> value)
		{
			for (PropertyChange<LibraryModel> change : value)
			{
				// This duplicates the check in _libraryChangeHandler, so a subscription change
				// schedules menu invalidation from both handlers.
				if (change.getPropertyName().equals("isCurrentlySubscribed"))
				{
					workaroundMenuPrerendering();
				}
			}
		}
	};

	private void updateLibrary()
	{
		// A null preference counts as not confirmed. The prompt appears only when the library is
		// empty, the network is metered and there is no stored consent. For example, zero folios
		// on a metered network with no preference prompts, while five folios updates without
		// asking.
		Boolean isMeteredConfirmed = _preferencesService.getBoolean(R.string.key_allow_metered_library_update);
		boolean libraryUpdateConfirmed = (isMeteredConfirmed != null) ? isMeteredConfirmed : false;
		if (_libraryModel.getFolios().size() == 0 && _networkUtils.isNetworkMetered() && !libraryUpdateConfirmed)
		{
			if (_meteredAlertDialog == null)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(NativeLibraryFragment.this.getActivity());
						builder.setTitle(R.string.dialog_connection_is_metered_title);
						builder.setMessage(R.string.dialog_connection_is_metered_message);
						// The dialog cannot be cancelled, so one of the three buttons always runs
						// and resets _meteredAlertDialog.
						builder.setCancelable(false);
						builder.setPositiveButton(R.string.metered_update_yes,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										_libraryModel.update();
										_meteredAlertDialog = null;
										dialog.dismiss();
									}
								}
						);
						builder.setNeutralButton(R.string.metered_update_always,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// The stored consent makes later calls skip the prompt and
										// update directly.
										_preferencesService.setBoolean(R.string.key_allow_metered_library_update, true);
										_libraryModel.update();
										_meteredAlertDialog = null;
										dialog.dismiss();
									}
								}
						);
						builder.setNegativeButton(R.string.metered_update_no,
								new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										// No update starts and _libraryUpdateNeeded stays true, so
										// a later connectivity change calls updateLibrary and may
										// prompt again.
										_meteredAlertDialog = null;
										dialog.dismiss();
									}
								}
						);
						_meteredAlertDialog = builder.show();
					}
				});
			}
		}
		else
		{
			_libraryModel.update();
		}
	}

	private void setupSearchView()
	{
		// The action view can be null, in which case no listeners are attached.
		_searchView = (SearchView) _searchItem.getActionView();
		if (_searchView != null)
		{
			_searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View view, boolean hasFocus)
				{
					// When focus leaves an empty query, the item collapses and the query is reset
					// without submitting.
					if (!hasFocus)
					{
						if (_searchView.getQuery() == null || _searchView.getQuery().length() == 0)
						{
							_searchItem.collapseActionView();
							_searchView.setQuery("", /*submit*/false);
						}
					}
				}
			});

			_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
			{
				@Override
				public boolean onQueryTextSubmit(String s)
				{
					// Typing and submitting both apply the filter; only submitting also hides the
					// keyboard.
					informAdapterToProcessFilter(s);

					// Hide the soft keyboard once the query is submitted
					InputMethodManager inputMgr = (InputMethodManager) MainApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMgr.hideSoftInputFromWindow(_searchView.getWindowToken(), 0);

					return true;
				}

				@Override
				public boolean onQueryTextChange(String query)
				{
					informAdapterToProcessFilter(query);
					return true;
				}
			});
		}
	}

	private void informAdapterToProcessFilter(String query)
	{
		// The constraint is kept in the view model and is also applied to the adapter's own
		// filter.
		_libraryViewModel.setFilterConstraint(query);

		// Send filter constraint to an adapter (apply filter rules)
		ListAdapter gridViewAdapter = _gridView.getAdapter();
		// The grid wraps its adapter when header or footer views are present, so the inner adapter
		// is unwrapped first.
		if (gridViewAdapter instanceof HeaderViewListAdapter)
		{
			HeaderViewListAdapter headerViewGridViewAdapter = (HeaderViewListAdapter) gridViewAdapter;
			gridViewAdapter = headerViewGridViewAdapter.getWrappedAdapter();
		}
		if (gridViewAdapter instanceof CoverAdapter)
		{
			CoverAdapter coverAdapter = (CoverAdapter) gridViewAdapter;
			coverAdapter.getFilter().filter(query);
		}
	}

	@Override
	public SignIn signIn(String username, String password)
	{
		// The model returns null when it starts no sign-in, and that null is passed back to the
		// caller.
		SignIn operation = _libraryModel.signIn(username, password);

		if (operation != null)
		{
			operation.getRemovedSignal().addOnce(_signInFinishedHandler);
			return operation;
		}
		else
		{
			return null;
		}
	}

	private Signal.Handler<Operation<Void>> _signInFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> value)
		{
			// Only a completed sign-in triggers a refresh; other final states are ignored.
			if (OperationState.COMPLETED.equals(value.getState()))
			{
				updateLibrary();
			}
		}
	};

	private Subscribe subscribe(final String productId, final PurchasingService.PurchaseResponse response)
	{
		// When the model returns no operation, the code waits for the current state-changing
		// operation to be removed and then retries with the same product and response. It keeps
		// retrying this way until the model accepts one.
		Subscribe operation = _libraryModel.subscribe(productId, response);

		if (operation != null)
		{
			operation.getRemovedSignal().addOnce(_subscribeFinishedHandler);
			return operation;
		}
		else
		{
			_libraryModel.getCurrentStateChangingOperation().getRemovedSignal().addOnce(new Signal.Handler() {
				@Override
				public void onDispatch(Object value) {
					subscribe(productId, response);
				}
			});
			return null;
		}
	}

	private Signal.Handler<Operation<Void>> _subscribeFinishedHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> value)
		{
			// The refresh follows only a completed subscription, so the newly entitled content is
			// fetched.
			if (OperationState.COMPLETED.equals(value.getState()))
			{
				updateLibrary();
			}
		}
	};

	private LibraryInfoView.OnLinkClickListener _onLinkClickListener = new LibraryInfoView.OnLinkClickListener()
	{
		@Override
		public void onClick(String href)
		{
			// The special href "acv:signIn" opens authentication inside the app; any other href is
			// opened with a generic view intent.
			if (href.equals("acv:signIn"))
			{
				// Handle the sign-in link directly.
				showAuthentication();
			}
			else
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(href));
				startActivity(intent);
			}
		}
	};
}
