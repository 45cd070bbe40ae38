/*
 * Fetches one folio's library preview image for an orientation into the image loader's disc cache
 * and records that cached file's absolute path. The constructor stores the folio and orientation,
 * and injection then fills the services. postConstruct must run after injection, because
 * Operation.postConstruct uses the injected signal factory and manager before the folio is set as
 * owner. doWork is invoked by Operation.run. A null bitmap from the download becomes a
 * FileNotFoundException, which run turns into the FAILED state.
 */
package com.ixvevo.android.discover.library.operation;

import android.graphics.Bitmap;
import android.os.Process;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.folioview.controller.FolioViewUtils;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;

import java.io.File;
import java.io.FileNotFoundException;

import javax.inject.Inject;

public class LoadPreview extends Operation<Void>{
	@Inject
	ImageLoader _imageloader;
	@Inject
	DistributionService _distributionService;
	@Inject
	LibraryModel _libraryModel;
	@Inject
	FolioViewUtils _folioViewUtils;
	
	private String _previewImagePath;

	private Folio _folio;
	private Orientation _orientation;

	protected LoadPreview(Folio folio, Orientation orientation, int previewClientWidth, int previewClientHeight){
		// false marks this operation as not changing the folio's state; it stays neither
		// cancelable nor pausable by the base-class defaults.
		super(false);
		_folio = folio;
		_orientation = orientation;
		// The injected ImageLoader replaces this value during members injection.
		_imageloader = ImageLoader.getInstance();
	}
	
	@Override
	public void postConstruct(){
		super.postConstruct();
		// An owner is required before completion, because triggerCompletion calls
		// _owner.operationComplete without a null check.
		setOwner(_folio);
	}

	@Override
	protected void doWork() throws Throwable{
        String url = _distributionService.getLibraryPreviewURL(_folio, _orientation);
        		
		// The disc cache maps the URL to a file location, so a file that already exists skips the
		// network.
		File imageFile = _imageloader.getDiscCache().get(url);
		if (!imageFile.exists()){
	        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] Starting download.", Process.myTid(), _folio.getId());
			// This synchronous load blocks the worker thread that runs the operation.
			Bitmap b = _imageloader.loadImageSync(url);
			if (b == null) {
				 DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download failed.", Process.myTid(), _folio.getId());
				// With the default failure-terminal flag, run() then calls cleanUp and
				// triggerCompletion removes the operation.
				throw new FileNotFoundException(_folio.getId()+" download failed.");
			}
	        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Load Preview Operation] [%s] download success.", Process.myTid(), _folio.getId());
		}
		// This holds the cache file's absolute path. getPreviewImagePath returns null
		// until this line has run.
		_previewImagePath = imageFile.getAbsolutePath();
	}
	public String getPreviewImagePath() {
		return _previewImagePath;
	}
}
