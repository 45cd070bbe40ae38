/*
 * Creates the parts FolioPreviewProvider is built from: a memory cache, a disk cache on a private
 * app directory with a database record manager, a remote provider, and prefetchers. Each create
 * method builds a new object from the injected services.
 */
package com.ixvevo.android.discover.library.preview;

import android.content.Context;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.distribution.DistributionService;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.persistence.ApplicationOpenHelper;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.FileUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.factories.StreamFactory;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioPreviewProviderDependencyFactory {
    @Inject
    ApplicationOpenHelper _helper;

    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;

    @Inject
    public FolioPreviewProviderDependencyFactory(SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils,
                                                 BitmapFactory bitmapFactory, StreamFactory streamFactory,
                                                 DistributionService distributionService) {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }

    private static File getCacheDirectory () {
        // Context.getDir returns the named directory under the app's private data and creates it
        // if it is absent. MODE_PRIVATE limits access to this app.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }

    public PreviewCache createDiskCache () {
        // Every call opens the same directory with a new record manager built around the injected
        // helper.
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
    }

    public PreviewCache createMemoryCache () {
        // Unlike the other products, the memory cache takes none of the injected services.
        return new MemoryPreviewCache();
    }

    public PreviewProvider createRemotePreviewProvider () {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }

    /**
     * Adds the signal factory and executor to the caller's arguments. The folio list is passed on
     * as given, so the prefetcher holds the same list object as the provider.
     */
    public PreviewPrefetcher createPreviewPrefetcher (PreviewCache cache, FolioPreviewProvider provider,
                                                      PreviewLoadPriority.PreviewLoadPriorityGenerator priorityGenerator,
                                                      int portraitWidth, int landscapeWidth,
                                                      List<Folio> folios, Orientation firstOrientationToLoad) {
        return new PreviewPrefetcher(cache, provider, priorityGenerator, portraitWidth, landscapeWidth,
                folios, firstOrientationToLoad, _signalFactory, _executor);
    }
}
