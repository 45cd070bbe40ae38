/*
 * Fills BaseFolioDownload's static _persistenceManager field when ObjectGraph.injectStatics()
 * runs. attach resolves the PersistenceManager binding, and inject then writes its value into the
 * field that all instances share.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code StaticInjection} for use with ObjectGraph.injectStatics()
 */
public final class BaseFolioDownload$$StaticInjection extends StaticInjection {

	private Binding<PersistenceManager> _persistenceManager;
	
	@Override
	public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.ixvevo.android.discover.persistence.PersistenceManager", BaseFolioDownload.class);
	}

	@Override
	public void inject() {
		BaseFolioDownload._persistenceManager = _persistenceManager.get();
	}
	
}
