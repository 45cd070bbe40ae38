package com.ixvevo.android.discover.library.operation;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.entitlement.Entitlement;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.entitlement.exceptions.EntitlementException;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.vo.FolioDescriptor;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * Operation to remove currently logged in user.
 *
 */
public class SignOut extends Operation<Void> {

	@Inject AuthenticationProvider _authenticationProvider;
	@Inject LibraryModel _libraryModel;
	@Inject NetworkUtils _networkUtils;
	@Inject EntitlementService _entitlementService;
	@Inject SettingsService _settingsService;
	@Inject PersistenceManager _persistenceManager;
	

	@SuppressWarnings("unused")
	protected SignOut()
	{
		super(true);	
	}
	
	@Override
	public void postConstruct()
	{
		super.postConstruct();
		setOwner(_libraryModel);
	}

	@Override
	protected void doWork() throws Throwable 
	{
		boolean persist = false;
		// Logout runs before the entitlement fetch below, so folios matched by that fetch are the
		// ones that stay entitled after sign-out.
		_authenticationProvider.logout();
		if (_settingsService.isAdobeContentViewer()) {
			doWorkForAdobeContentViewer();
		} else {
			// Keyed by product id because several folios can share one. Folios without a product
			// id are never cancelled, cleared or updated.
			Multimap<String,Folio> noLongerFolios = HashMultimap.create();

			for(Folio folio : _libraryModel.getFolios().values()){
				//(this should be set)
				if(!Strings.isNullOrEmpty(folio.getProductId())){
					noLongerFolios.put(folio.getProductId(), folio);
					
					// Only paid, entitled folios that are downloading have their download
					// cancelled. Free folios keep downloading.
					if (!folio.isFree() && folio.isDownloading() && folio.getEntitlementType() != null){
						Operation op = folio.getCurrentStateChangingOperation();
						if(op != null && op instanceof BaseFolioDownload){
							/*
							 * cancel a running download of an entitled, non-free folio
							 */
							op.cancel();
						}
					}
				}
			}

			if (_networkUtils.isOnline()){
				try {
					final List<Entitlement> entitlements = _entitlementService.getEntitlements();
					// A null list skips both updating and clearing, so no entitlement type changes
					// on this path.
					if (entitlements != null){
						for(Entitlement entitlement : entitlements){
							// A multimap returns an empty collection, not null, for an unknown
							// product id.
							final Collection<Folio> folios = noLongerFolios.get(entitlement.productId);
							if (!folios.isEmpty()){
								for (Folio folio : folios){
									/*
									 * This folio is still entitled, set its entitlement type.
									 */
									final FolioDescriptor descriptor = new FolioDescriptor();
									descriptor.id = folio.getId();
									descriptor.entitlementType = Strings.nullToEmpty(entitlement.type);
									descriptor.subscriberId = Strings.nullToEmpty(entitlement.subscriberId);
									descriptor.subscriberType = Strings.nullToEmpty(entitlement.subscriberType);
									// updateWith always runs, and persist stays true once any
									// update reports a change.
									persist |= folio.updateWith(_key, descriptor) || persist;
								}
								// Matched folios leave the map, so what remains has no
								// entitlement. If a product id appears twice in the list, its
								// second entry finds nothing and only logs.
								noLongerFolios.removeAll(entitlement.productId);
							} else {
								DpsLog.e(DpsLogCategory.AUTHENTICATION, "A pending update for folio with product id %s"
										+ "could not complete because the folio could not be found.", entitlement.productId);
							}
						}
						/*
						 * clear the entitlement type of folios for which we have no more entitlements.
						 */
						for (Folio folio : noLongerFolios.values()) {
							final FolioDescriptor descriptor = new FolioDescriptor();
							descriptor.id = folio.getId();
							descriptor.entitlementType = "";
							persist |= folio.updateWith(_key, descriptor) || persist;
						}
						// The flag is reset so the persist at the end of doWork does not write a
						// second time.
						if (persist){
							_libraryModel.persist();
							// already persisted, no need to persist again below
							persist = false;
						}
					}
				} catch (EntitlementException e) {
					DpsLog.e(DpsLogCategory.AUTHENTICATION, e, "exception while trying to get entitlements.");
					/*
					 * We couldn't contact the entitlement service to find out which subscriptions this guy
					 * has left, so we're going to fail on the side of caution and remove any integrator entitlements
					 * that might no longer be there.
					 */
					persist = clearIntegratorEntitlements(noLongerFolios.values()) || persist;
				}
			} else {
				/*
				 * We couldn't contact the entitlement service to find out which subscriptions this guy
				 * has left, so we're going to fail on the side of caution and remove any integrator entitlements
				 * that might no longer be there.
				 */
				persist = clearIntegratorEntitlements(noLongerFolios.values()) || persist;
			}
			if (persist) {
				_libraryModel.persist();
			}
		}
	}

	/**
	 * Every folio's download is cancelled, free or not. Only folios that are not installed are
	 * removed, and the model is persisted without them before each folio's own record is dropped.
	 */
	private void doWorkForAdobeContentViewer() throws Throwable {
		List<Folio> folios = new ArrayList<Folio>();
		for (Folio folio : _libraryModel.getFolios().values()) {
			
			
			Operation op = folio.getCurrentStateChangingOperation();
			if(op instanceof BaseFolioDownload){
				op.cancel();
			}
			if (!folio.isInstalled()) {
				folios.add(folio);
			}
		}
		// When every folio is installed, nothing is removed or persisted.
		if (folios.size() > 0) {
			_libraryModel.removeFolios(_key, folios);
			_libraryModel.persist();
			for (Folio f : folios) {
				f.unpersist();
			}
		}
	}


	/**
	 * Returns true if any update reported a change. The descriptor carries only the id and an
	 * empty type.
	 */
	private boolean clearIntegratorEntitlements(Collection<Folio> removeFolios) {
		boolean persist = false;
		for(Folio folio : removeFolios){
			if ("integrator".equals(folio.getEntitlementType())) {
				final FolioDescriptor descriptor = new FolioDescriptor();
				descriptor.id = folio.getId();
				descriptor.entitlementType = "";
				persist |= folio.updateWith(_key, descriptor) || persist;
			}
		}
		return persist;
	}

}
