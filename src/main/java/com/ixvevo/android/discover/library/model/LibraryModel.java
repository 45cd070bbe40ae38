/*
 * Singleton that holds the library's folios and subscriptions in signaling maps; each map is
 * loaded lazily from its DAO on first access and written back by persist. Every mutator needs the
 * current ModificationKey. registerOperation hands that key to the single state-changing
 * operation, and operationComplete replaces it with a new one, so a key stops working once its
 * operation ends. update, signIn, signOut and subscribe start an operation only when no
 * state-changing one is running, and otherwise return null. Changes to the running operation, the
 * sign-in state and the active subscription are announced on _changedSignal as PropertyChange
 * lists.
 */
package com.ixvevo.android.discover.library.model;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.LibraryUpdate;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.Operation.DoubleStartException;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.library.operation.OperationOwner;
import com.ixvevo.android.discover.library.operation.SignIn;
import com.ixvevo.android.discover.library.operation.SignOut;
import com.ixvevo.android.discover.library.operation.Subscribe;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioFactory;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.model.Subscription;
import com.ixvevo.android.discover.model.Subscription.SubscriptionHashKey;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.purchasing.PurchasingService.PurchaseResponse;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.signal.SignalFactory.SignalImpl;
import com.ixvevo.android.discover.signal.collection.SignalingHashMap;
import com.ixvevo.android.discover.signal.collection.SignalingMap;
import com.ixvevo.android.discover.utils.AssetUtils;
import com.ixvevo.android.discover.utils.ModificationKey;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class LibraryModel implements OperationOwner
{
	/**
	 * validateKey compares against this by identity. It is replaced whenever the state-changing
	 * operation completes, so only the key held by the operation now running is accepted.
	 */
	protected ModificationKey	_modificationKey	= new ModificationKey();
	/**
	 * Holds every registered operation by id, whether state-changing or not; operationComplete
	 * removes the entry.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * At most one can be set at a time; registerOperation throws if a second state-changing
	 * operation registers while this is non-null.
	 */
	protected Operation<?>		_currentStateChangingOperation	= null;

	/**
	 * Set to true at the start of the first load under its own monitor, so later calls skip the
	 * DAO read, including after a read that threw.
	 */
	protected AtomicBoolean		_haveLoadedSubscriptions = new AtomicBoolean(false);
	private AtomicBoolean		_haveLoadedFolios = new AtomicBoolean(false);

	private final SignalingHashMap<String,Folio>	_folios	= new SignalingHashMap<String, Folio>(); // key:folioId value:folio
	/**
	 * Keyed by each subscription's hash key, so an entry with an existing key replaces the earlier
	 * one.
	 */
	private final SignalingHashMap<SubscriptionHashKey,Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey,Subscription>();

	private String _serverLastModifiedDate = null;

	@Inject
	SignalFactory				_signalFactory;
    @Inject
    PersistenceManager          _persistenceManager;
    @Inject
    OperationFactory            _operationFactory;
    @Inject
    BackgroundExecutor          _executor;
    @Inject
	FolioFactory				_folioFactory;
	@Inject
	AssetUtils					_assetUtils;
	@Inject
	SettingsService				_settingsService;

	/**
	 * The constructor subscribes to its changed signal, and each change is relayed on
	 * _changedSignal as an isSignedIn change.
	 */
	final AuthenticationProvider _authenticationProvider;
	
	/**
	 * The first subscription found with a null end date; _subscriptionChangedHandler is attached
	 * only to this subscription.
	 */
	private Subscription _activeSubscription = null;

	private final SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;

	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider)
	{	
		// Uses the constructor argument because the injected _signalFactory field is not yet
		// assigned while the constructor runs.
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		// The handler field is already set here, because field initializers run before the
		// constructor body.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}

	public SignalingMap<String, Folio> getFolios()
	{
		try
		{
			// If loading throws, the method still returns the map with whatever it holds so far.
			return _getFolios();
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}

		return _folios;
	}

	private SignalingHashMap<String, Folio> _getFolios() throws SQLException
	{
		synchronized(_haveLoadedFolios)
		{
			// getAndSet marks the load as done before the read starts. A second caller blocked on
			// this monitor therefore finds the flag true and returns the same map without reading
			// again.
			if (!_haveLoadedFolios.getAndSet(true))
			{
				// Map writes happen under the instance monitor, the same lock the mutators and
				// persist take around the maps.
				synchronized(LibraryModel.this)
				{
					try
					{
						for(final Folio folio : Folio.getDao())
						{
							// A folio is kept if it should persist or its installed version is
							// above -1; every other stored folio is unpersisted instead of loaded.
							if (folio.shouldPersist() || folio.getInstalledVersion() > -1)
							{
								_folios.put(folio.getId(), folio);
							}
							else
							{
								folio.unpersist();
							}
						}
					}
					catch (SQLException e)
					{
						DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
					}
				}
			}
		}

		return _folios;
	}

	public SignalingMap<SubscriptionHashKey,Subscription> getSubscriptions()
	{
		return _getSubscriptions();
	}

	private SignalingHashMap<SubscriptionHashKey,Subscription> _getSubscriptions()
	{
		synchronized(_haveLoadedSubscriptions)
		{
			if (!_haveLoadedSubscriptions.getAndSet(true))
			{
				try
				{
					synchronized(LibraryModel.this)
					{
						for(final Subscription subscription : Subscription.getDao())
						{
							_subscriptions.put(subscription.getHashKey(), subscription);
						}

						// The load flag is already true at this point, so the nested
						// _getSubscriptions call inside refreshIsCurrentlySubscribed returns the
						// map without reloading.
						refreshIsCurrentlySubscribed();
					}
				}
				catch (SQLException e)
				{
					DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
				}
			}
		}
		return _subscriptions;
	}

	public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal()
	{
		return _changedSignal;
	}

	public void addFolios(final ModificationKey modificationKey, final List<Folio> folios)
	{
		if (validateKey(modificationKey) == false)
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		try
		{
			// Indexing by id first means that, for duplicate ids in the list, the last folio wins;
			// a single putAll then replaces any folios already present under those ids.
			final Map<String, Folio> foliosMap = new HashMap<String, Folio>();
			for (Folio folio : folios)
			{
				foliosMap.put(folio.getId(), folio);
			}

			SignalingHashMap<String, Folio> folioMap = _getFolios();

			synchronized(LibraryModel.this)
			{
				folioMap.putAll(foliosMap);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}

	public void removeFolios(final ModificationKey modificationKey, final List<Folio> folios)
	{
		// A valid model key is enough on its own. Otherwise every folio must accept the key. With
		// an empty list and a wrong model key the loop never runs, isValidated stays false, and
		// the method throws.
		boolean isValidated = validateKey(modificationKey);
		if (!isValidated)
		{
			// every folio must accept the key
			for (Folio folio : folios)
			{
				// The assignment inside the test keeps the last result, so the check after the
				// loop sees false as soon as any folio refuses the key.
				if (!(isValidated = folio.validateKey(modificationKey)))
				{
					break;
				}
			}
		}

		if (!isValidated)
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		try
		{
			final List<String> keys = new ArrayList<String>();

			for (Folio folio : folios)
			{
				keys.add(folio.getId());
			}

			SignalingHashMap<String, Folio> folioMap = _getFolios();

			synchronized(LibraryModel.this)
			{
				folioMap.removeAll(keys);
			}
		}
		catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}

	public void addSubscriptions(final ModificationKey modificationKey, final List<Subscription> subscriptions)
	{
		if (validateKey(modificationKey) == false)
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		final Map<SubscriptionHashKey, Subscription> subscriptionsMap = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
		for (Subscription subscription : subscriptions)
		{
			subscriptionsMap.put(subscription.getHashKey(), subscription);
		}

		SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

		synchronized(LibraryModel.this)
		{
			subscriptionMap.putAll(subscriptionsMap);

			// Runs after putAll, so an added subscription with no end date can become the active
			// one and fire isCurrentlySubscribed.
			refreshIsCurrentlySubscribed();
		}
	}

	public void removeSubscriptions(final ModificationKey modificationKey, final List<Subscription> subscriptions)
	{
		if (validateKey(modificationKey) == false)
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		final List<SubscriptionHashKey> keys = new ArrayList<Subscription.SubscriptionHashKey>();

		for (Subscription subscription : subscriptions)
		{
			keys.add(subscription.getHashKey());
		}

		SignalingHashMap<SubscriptionHashKey, Subscription> subscriptionMap = _getSubscriptions();

		synchronized(LibraryModel.this)
		{
			subscriptionMap.removeAll(keys);

			// Recomputes the active subscription from what remains after removal; if the active
			// one was removed, this clears it or picks another open-ended subscription.
			refreshIsCurrentlySubscribed();
		}
	}

    public LibraryUpdate update()
    {
        LibraryUpdate operation = null;

        // When another state-changing operation is running, this returns null and nothing is
        // queued.
        if (getCurrentStateChangingOperation() == null)
        {
            operation = _operationFactory.createUpdate(this);
            try
            {
            	operation.start(_executor);
            }
            catch (DoubleStartException e)
            {
                // A DoubleStartException makes the method return null, as in signIn and the
                // private _signOut.
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                operation = null;
            }
        }

        return operation;
    }

	public SignIn signIn(final String username, final String password)
	{
		SignIn operation = null;
		if (getCurrentStateChangingOperation() == null)
		{
			operation = _operationFactory.createSignIn(username, password, null);
			try
			{
				operation.start(_executor);
			}
			catch (DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				operation = null;
			}
		}
		return operation;
	}

    public SignOut signOut()
    {
    	SignOut operation = null;

    	// A running LibraryUpdate is cancelled, and the sign-out starts once the update reports
    	// its removal. Any other running state-changing operation makes this return null and do
    	// nothing.
    	final Operation<?> current = getCurrentStateChangingOperation();
    	if (current == null)
    	{
    		operation = _signOut();
    	}
    	else if (current instanceof LibraryUpdate)
		{
    		((LibraryUpdate)current).getRemovedSignal().addOnce(_chainedSignOutHandler);
    		current.cancel();
		}

        return operation;
    }

	private SignOut _signOut()
	{
    	SignOut operation = null;

    	// Checked again because the chained handler calls this later, when another state-changing
    	// operation may have registered in the meantime.
    	if (getCurrentStateChangingOperation() == null)
        {
    		operation = _operationFactory.createSignOut();
            try
            {
            	operation.start(_executor);
            }
            catch (DoubleStartException e)
            {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                operation = null;
            }
        }
        return operation;
	}

	public Subscribe subscribe(final String productKey, final PurchaseResponse response)
	{
		Subscribe operation = null;
		if (getCurrentStateChangingOperation() == null)
		{
    		operation = _operationFactory.createSubscribe(this, productKey, response);
			try
			{
				operation.start(_executor);
			}
			catch (DoubleStartException e)
			{
				// Unlike update and signIn, this does not reset operation after a
				// DoubleStartException, so the created operation is still returned.
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}

		return operation;
	}

	public synchronized boolean validateKey(final ModificationKey modificationKey)
	{
		// Identity comparison: only the exact ModificationKey instance handed out by
		// registerOperation matches.
		return modificationKey == _modificationKey;
	}

	public synchronized Operation<?> getCurrentStateChangingOperation()
    {
        return _currentStateChangingOperation;
    }

	@Override
	public synchronized void registerOperation(final Operation<?> operation)
	{
		List<PropertyChange<LibraryModel>> changes = null;

		// Operations that do not change state are only recorded in _currentOperations and never
		// receive the key.
		if (operation.isStateChanging())
		{
			if (_currentStateChangingOperation != null)
			{
				throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
			}
			else
			{
				_currentStateChangingOperation = operation;
				// The operation can pass this key to the add, remove and set methods until
				// operationComplete replaces it.
				operation.provideKey(_modificationKey);

	            changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
			}
		}

		_currentOperations.put(operation.getId(), operation);

		if (changes != null)
		{
			// Dispatched after the map update, so listeners see the operation already registered;
			// the dispatch runs while the instance monitor is held.
			_changedSignal.dispatch(changes);
		}
	}

	@Override
	public synchronized void operationComplete(Operation<?> operation)
	{
        _currentOperations.remove(operation.getId());

        // Only the state-changing operation resets the key and fires a change; completing any
        // other operation just removes it from the map.
        if (_currentStateChangingOperation == operation)
        {
        	_currentStateChangingOperation = null;
        	// A new key means the finished operation's key now fails validateKey, so any later
        	// write using it throws IllegalArgumentException.
        	_modificationKey = new ModificationKey();
        	final List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
        	_changedSignal.dispatch(changes);
        }
	}

	public synchronized String getServerLastModifiedDate()
	{
		return _serverLastModifiedDate;
	}

	public void setServerLastModifiedDate(final ModificationKey modificationKey, final String date)
	{
		if (validateKey(modificationKey) == false)
		{
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		synchronized(this)
		{
			_serverLastModifiedDate = date;
		}
	}

	public boolean isSignedIn()
	{
		return _authenticationProvider.isAuthenticated();
	}

	public boolean isCurrentlySubscribed()
	{
		if (_haveLoadedSubscriptions.get() == false)
		{
			// loading the subscriptions also determines the active one
			_getSubscriptions();
		}

		return _activeSubscription != null;
	}

	private void refreshIsCurrentlySubscribed()
	{				
		// While loading, this call comes back through the flag check without reloading, because
		// the flag is already true.
		SignalingHashMap<SubscriptionHashKey,Subscription> subscriptions = _getSubscriptions();
		boolean hasActiveSubscription = false;
		boolean fireChangeSignal = false;

		synchronized(this)
		{
			// Takes the first subscription with a null end date in the map's iteration order; if
			// several have none, that order decides which becomes active.
			for (final Subscription subscription : subscriptions.values())
			{
				if (subscription.getEndDate() == null)
				{
					hasActiveSubscription = true;

					// The changed handler moves to the new active subscription, so only one
					// subscription is watched for endDate changes at a time.
					if (_activeSubscription != subscription)
					{
						if (_activeSubscription != null)
						{
							_activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
						}

						_activeSubscription = subscription;
						_activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
						fireChangeSignal = true;
					}

					break;
				}
			}

			if ((!hasActiveSubscription) && (_activeSubscription != null))
			{
				_activeSubscription = null;
				fireChangeSignal = true;
			}
		}

		if (fireChangeSignal)
		{
			// Dispatched outside the monitor. The old value is just the negation of the new one,
			// so switching from one active subscription to another reports old false, new true.
			_changedSignal.dispatch(PropertyChange.createList(this, "isCurrentlySubscribed", !hasActiveSubscription, hasActiveSubscription));
		}
	}

    /**
     * Runs once when the cancelled LibraryUpdate is removed, and starts the sign-out that signOut
     * could not start while the update was running.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>()
	{
		@Override
		public void onDispatch(Operation<Void> item)
		{
			_signOut();
		}
	};

	private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>()
	{
		@Override
		public void onDispatch(List<PropertyChange<Subscription>> items)
		{
			for(final PropertyChange<Subscription> item : items)
			{
				// Only endDate matters, because setting or clearing it can change which
				// subscription is active.
				if(item.getPropertyName().equals("endDate"))
				{
					refreshIsCurrentlySubscribed();
				}
			}
		}
	};

	private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>()
	{
		@Override
		public void onDispatch(Boolean authenticated)
		{
			// The old value is taken as the negation of the new one, so each dispatch reports a
			// flip.
			_changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !authenticated.booleanValue(), authenticated.booleanValue()));
		}
	};
	
	/**
	 * Copies each map's values under the monitor, then persists outside it so database writes do
	 * not hold the lock. Subscriptions are written before folios, and an SQLException skips
	 * everything still left to write.
	 */
	public void persist()
	{		
		try
		{
			final List<Subscription> subscriptions;
			final SignalingHashMap<SubscriptionHashKey,Subscription> subscriptionMap = _getSubscriptions();
			synchronized(this)
			{
				subscriptions = new ArrayList<Subscription>(subscriptionMap.values());
			}

	        for(final Subscription subscription : subscriptions)
	        {
	        	subscription.persist();
	        }

			final List<Folio> folios;
			final SignalingHashMap<String, Folio> folioMap = _getFolios();
			synchronized(this)
			{
				folios = new ArrayList<Folio>(folioMap.values());
			}

	        for(final Folio folio : folios)
			{
				folio.persist();
			}
		} catch (SQLException e)
		{
			DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
		}
	}
}
