/*
 * Opens the given folio through the injected FolioOpenController. postConstruct makes that folio
 * the owner of the operation.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.library.FolioOpenController;
import com.ixvevo.android.discover.model.Folio;

import javax.inject.Inject;

/**
 * Opens a folio.
 */
public class ViewFolio extends Operation<Void> {
	@Inject FolioOpenController _folioOpenController;
	
	Folio _folio;

	protected ViewFolio(Folio folio) {
		super(false);
		_folio = folio;
	}

	@Override
	public void postConstruct() {
		super.postConstruct();
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable {
		_folioOpenController.openFolio(_folio);
	}
}
