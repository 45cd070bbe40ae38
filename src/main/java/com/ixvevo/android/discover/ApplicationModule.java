/*
 * Supplies the application's object graph from one MainApplication instance. It hands that
 * instance out as Context, Application and MainApplication, and derives Resources,
 * ConnectivityManager and the graph itself from it. It binds the AuthenticationProvider and
 * DownloadManager interfaces to concrete graph-built classes. staticInjections names classes whose
 * static fields the graph can fill, separately from the instance injections in injects. Providers
 * marked @Singleton run once per graph and their result is reused; unmarked providers run on every
 * request.
 */
package com.ixvevo.android.discover;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.ixvevo.android.discover.auth.AuthenticationProvider;
import com.ixvevo.android.discover.content.overlays.AnimatorSetFactory;
import com.ixvevo.android.discover.entitlement.EntitlementService;
import com.ixvevo.android.discover.library.operation.DownloadManager;
import com.ixvevo.android.discover.library.operation.StackDownloadManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import dagger.Module;
import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

/**
 * The application graph. injects lists every class injected through the graph: those that inject
 * themselves (each runtime subclass too), those the factories and the database object cache
 * inject, and UpgradeHelper, which MainApplication gets from it.
 */
@Module(
    injects = {
        LibraryActivity.class,
        NativeLibraryFragment.class,
        HtmlLibraryFragment.class,
        com.ixvevo.android.discover.auth.AuthenticationFragment.class,
        com.ixvevo.android.discover.analytics.overlays.OverlayTracker.class,
        com.ixvevo.android.discover.analytics.overlays.VideoOverlayTracker.class,
        com.ixvevo.android.discover.analytics.overlays.OverlayStartTracker.class,
        com.ixvevo.android.discover.content.AssetView.class,
        com.ixvevo.android.discover.content.CrossfadeView.class,
        com.ixvevo.android.discover.content.HtmlAssetView.class,
        com.ixvevo.android.discover.content.MediaPlaybackManager.class,
        com.ixvevo.android.discover.content.MemoryManager.class,
        com.ixvevo.android.discover.content.overlays.BackgroundAudioService.class,
        com.ixvevo.android.discover.content.overlays.CrossfadeOverlayView.class,
        com.ixvevo.android.discover.content.overlays.CustomVideoControls.class,
        com.ixvevo.android.discover.content.overlays.CustomVideoView.class,
        com.ixvevo.android.discover.content.overlays.FullscreenCustomVideoControls.class,
        com.ixvevo.android.discover.content.overlays.FullscreenVideoActivity.class,
        com.ixvevo.android.discover.content.overlays.ImageOverlayView.class,
        com.ixvevo.android.discover.content.overlays.ImagePanOverlayView.class,
        com.ixvevo.android.discover.content.overlays.ImageSequenceOverlayView.class,
        com.ixvevo.android.discover.content.overlays.ScrollableFrameOverlayView.class,
        com.ixvevo.android.discover.content.overlays.SlideshowAnimator.class,
        com.ixvevo.android.discover.content.overlays.VideoOverlayView.class,
        com.ixvevo.android.discover.content.overlays.binding.OverlayActionTasks.OpenLinkActionTask.class,
        com.ixvevo.android.discover.content.overlays.binding.OverlayActionTasks.ParallelActionTask.class,
        com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService.class,
        com.ixvevo.android.discover.content.overlays.web.WebOverlayView.class,
        com.ixvevo.android.discover.folioview.FolioActivity.class,
        com.ixvevo.android.discover.folioview.controller.ArticleContentViewController.class,
        com.ixvevo.android.discover.folioview.controller.ArticleViewController.class,
        com.ixvevo.android.discover.folioview.controller.FolioViewController.class,
        com.ixvevo.android.discover.folioview.model.VideoOverlayViewModel.class,
        com.ixvevo.android.discover.folioview.toc.TocListAdapter.class,
        com.ixvevo.android.discover.folioview.toc.TocListItemView.class,
        com.ixvevo.android.discover.folioview.toc.TocListView.class,
        com.ixvevo.android.discover.folioview.view.ArticleInfoView.class,
        com.ixvevo.android.discover.folioview.view.ScrollView2D.class,
        com.ixvevo.android.discover.image.BitmapFactory.class,
        com.ixvevo.android.discover.image.BitmapPool.class,
        com.ixvevo.android.discover.jsapi.JsApiMediator.class,
        com.ixvevo.android.discover.jsapi.LibraryApiMediator.class,
        com.ixvevo.android.discover.jsapi.ReadingApiMediator.class,
        com.ixvevo.android.discover.library.CoverView.class,
        com.ixvevo.android.discover.library.CoverGridView.class,
        com.ixvevo.android.discover.library.EntitlementBannerView.class,
        com.ixvevo.android.discover.library.HtmlLibraryView.class,
        com.ixvevo.android.discover.library.model.LibraryModel.class,
        com.ixvevo.android.discover.library.model.LibraryViewModel.class,
        com.ixvevo.android.discover.library.operation.ArticleParse.class,
        com.ixvevo.android.discover.library.operation.FolioArchive.class,
        com.ixvevo.android.discover.library.operation.FolioDownload.class,
        com.ixvevo.android.discover.library.operation.FolioParse.class,
        com.ixvevo.android.discover.library.operation.FolioPurchase.class,
        com.ixvevo.android.discover.library.operation.FolioUpdate.class,
        com.ixvevo.android.discover.library.operation.GetFolioInfo.class,
        com.ixvevo.android.discover.library.operation.LibraryUpdate.class,
        com.ixvevo.android.discover.library.operation.LoadPreview.class,
        com.ixvevo.android.discover.library.operation.OperationFactory.class,
        com.ixvevo.android.discover.library.operation.PartDownload.class,
        com.ixvevo.android.discover.library.operation.RegisterReceipt.class,
        com.ixvevo.android.discover.library.operation.SectionDownload.class,
        com.ixvevo.android.discover.library.operation.SectionUpdate.class,
        com.ixvevo.android.discover.library.operation.SignIn.class,
        com.ixvevo.android.discover.library.operation.SignOut.class,
        com.ixvevo.android.discover.library.operation.StackDownloadManager.class,
        com.ixvevo.android.discover.library.operation.Subscribe.class,
        com.ixvevo.android.discover.library.operation.ViewFolio.class,
        com.ixvevo.android.discover.library.settings.SettingsFragment.class,
        com.ixvevo.android.discover.library.settings.StorageSelectorFragment.class,
        com.ixvevo.android.discover.model.Article.class,
        com.ixvevo.android.discover.model.Folio.class,
        com.ixvevo.android.discover.model.OtherFolioPart.class,
        com.ixvevo.android.discover.model.Section.class,
        com.ixvevo.android.discover.model.Subscription.class,
        com.ixvevo.android.discover.persistence.UpgradeHelper.class,
        com.ixvevo.android.discover.placeholder.SdcardBrowserActivity.class,
        com.ixvevo.android.discover.utils.ExternalIntentHandler.class,
        com.ixvevo.android.discover.utils.StorageLocation.class,
        com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor.class,
        com.ixvevo.android.discover.webview.DpsWebViewClient.class,
        com.ixvevo.android.discover.webview.DpsWebViewGestureListener.class,
        com.ixvevo.android.discover.webview.DpsWebViewJavascriptInterface.class,
        com.ixvevo.android.discover.webview.InAppBrowserFragment.class,
        com.ixvevo.android.discover.webview.JavascriptEventToViewerGesture.class
    },
    staticInjections = {
        com.adobe.reader.ARApp.class,
        com.ixvevo.android.discover.folioview.controller.FolioViewUtils.class,
        com.ixvevo.android.discover.image.BitmapFactory.class,
        com.ixvevo.android.discover.library.operation.BaseFolioDownload.class,
        com.ixvevo.android.discover.library.operation.BaseSectionDownload.class,
        com.ixvevo.android.discover.library.operation.FolioArchive.class,
        com.ixvevo.android.discover.model.Article.class,
        com.ixvevo.android.discover.model.Folio.class,
        com.ixvevo.android.discover.model.OtherFolioPart.class,
        com.ixvevo.android.discover.model.Section.class,
        com.ixvevo.android.discover.model.Subscription.class,
        com.ixvevo.android.discover.pdf.MuPdfLibrary.class,
        com.ixvevo.android.discover.signal.collection.SignalingArrayList.class,
        com.ixvevo.android.discover.signal.collection.SignalingHashMap.class
    }
)
public class ApplicationModule {

    // The application every Context-like provider returns, and the source of Resources, system
    // services and the graph; held as long as the module is.
    private final MainApplication _application;

    // Needs the live application, since every provider below reads it.
    public ApplicationModule(MainApplication application) {
        _application = application;
    }

    // Context, Application and MainApplication all resolve to this same object, so injected
    // classes get the application context and never an activity.
    @Provides
    Context provideContext() {
        return _application;
    }

    @Provides
    Application provideApplication() {
        return _application;
    }

    @Provides
    MainApplication provideMainApplication() {
        return _application;
    }

    @Provides
    Resources provideResources() {
        return _application.getResources();
    }

    @Provides
    ConnectivityManager provideConnectivityManager() {
        // getSystemService returns Object, hence the cast; the service is looked up on the
        // application context, not on an activity.
        return (ConnectivityManager) _application.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Read when asked for, since the graph exists only after this module has been handed to it.
     */
    @Provides
    ObjectGraph provideObjectGraph() {
        return _application.getApplicationGraph();
    }

    /**
     * The one EntitlementService, so sign-in changes reach everyone listening to the provider.
     */
    @Provides @Singleton
    AuthenticationProvider provideAuthenticationProvider(EntitlementService entitlementService) {
        // The graph resolves the EntitlementService parameter itself, so that class must be
        // injectable. The singleton scope caches this result, so every AuthenticationProvider
        // request gets the same object.
        return entitlementService;
    }

    /**
     * One download manager, since it registers itself for activity lifecycle callbacks.
     */
    @Provides @Singleton
    DownloadManager provideDownloadManager(StackDownloadManager downloadManager) {
        // StackDownloadManager is built by the graph and returned as the DownloadManager
        // interface. Code that injects StackDownloadManager directly gets this same object only if
        // that class is itself singleton-scoped.
        return downloadManager;
    }

    @Provides
    AnimatorSetFactory provideAnimatorSetFactory() {
        // Unscoped, so every injection point gets its own new factory.
        return new AnimatorSetFactory();
    }

    @Provides @Singleton
    ImageLoader provideImageLoader() {
        // getInstance returns one process-wide loader. The isInited check means only the first
        // caller's configuration applies; any later graph gets the loader as it was already
        // configured.
        ImageLoader imageLoader = ImageLoader.getInstance();
        if (!imageLoader.isInited()) {
            // LoadPreview reads the downloaded preview back from the disc cache.
            imageLoader.init(new ImageLoaderConfiguration.Builder(_application)
                    .defaultDisplayImageOptions(new DisplayImageOptions.Builder().cacheOnDisk(true).build()).build());
        }
        return imageLoader;
    }

    @Provides @Singleton
    ScheduledExecutorService provideScheduledExecutorService() {
        // One thread for every task scheduled through the graph, so tasks run one after another
        // and a long task delays the rest. The singleton scope keeps later requests from creating
        // more threads.
        return Executors.newSingleThreadScheduledExecutor();
    }
}
