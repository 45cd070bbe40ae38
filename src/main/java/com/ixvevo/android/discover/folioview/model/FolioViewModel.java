package com.ixvevo.android.discover.folioview.model;

import com.ixvevo.android.discover.content.overlays.binding.OverlayBindingActionService;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.VideoOverlay;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.signal.ChangeSignalMessage;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Intermediary view model between visual content and folio products.  Provides additional
 * context information, primarily around which folio is currently being viewed to view models.
 *
 */
@Singleton
public class FolioViewModel {
    /**
     * Volatile so that reads outside the synchronized methods, such as getOrientationToRequest,
     * see the latest value.
     */
    private volatile Folio _currentFolio;
    private volatile float _currentFolioAnchorScale;
    private volatile Orientation _currentOrientation;
    /**
     * Guarded by its own monitor rather than this object's, so getOverlay locks only the map.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays;

    private VideoOverlayViewModel _fullscreenVideoOverlay;

    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal;

    private OverlayBindingActionService _bindingService;

    /**
     * Creates the view model with its dependencies.
     *
     * @param bindingService required dependency to forward view model changes for binding
     *                       to folios
     * @param signalFactory  factory used to create the folio changed signal
     */
    @Inject
    public FolioViewModel(
        final OverlayBindingActionService bindingService,
        final SignalFactory signalFactory) {
        _currentFolio = null;
        _currentFolioAnchorScale = 1f;
        _currentOrientation = null;

        _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

        _fullscreenVideoOverlay = null;

        _bindingService = bindingService;

        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    /**
     * Sets the current visible folio.  Pass in null to unset the current folio.
     *
     * @param folio current visible folio to update view model to
     */
    public synchronized void setCurrentFolio(final Folio folio) {
        // Pass that down for binding
        _bindingService.setCurrentFolio(folio);

        // A real folio change drops all scroll listeners of the outgoing folio and its articles,
        // plus the cached overlay view models. Setting the same folio again keeps both.
        synchronized (_currentOverlays) {
            // If we're replacing the current folio, remove its signals
            if (_currentFolio != null && _currentFolio != folio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                // Remove signals for any articles in the folio
                for (final Article article : _currentFolio.getArticles()) {
                    article.getScrollPositionChangedSignal().removeAll();
                }

                // Cached view models belong to the old folio; getOverlay recreates them on demand
                // for the new one.
                _currentOverlays.clear();
            }
        }

        // Built before _currentFolio is overwritten, so it carries the outgoing folio as the
        // previous value.
        ChangeSignalMessage<Folio> message = null;
        if (_currentFolio != folio) {
            message = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);
        }

        _currentFolio = folio;
        // The anchor scale resets to 1 on every call, even when the same folio is set again.
        _currentFolioAnchorScale = 1f;

        // If the message is non null, it means we've changed the folio, so
        // give it an accompanying signal.  Note that this does mean that
        // setting the same folio again (including null over null)
        // will not have a changed signal.
        if (message != null) {
            // Sent after the field update, so listeners reading getCurrentFolio get the new folio.
            _currentFolioChangedSignal.dispatch(message);
        }
    }

    /**
     * Returns the current visible folio.
     *
     * @return current visible Folio, null if the screen current doesn't have
     * one
     */
    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    /**
     * Sets the current visible folio anchor scale.
     *
     * @param anchorScale current folio anchor scale
     */
    public synchronized void setCurrentFolioAnchorScale(final float anchorScale) {
        _currentFolioAnchorScale = anchorScale;
    }

    /**
     * Returns the current visible folio anchor scale.
     *
     * @return anchor scale applied to the current folio
     */
    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    /**
     * Sets the current display orientation.
     *
     * @param orientation current orientation
     */
    public synchronized void setCurrentOrientation(final Orientation orientation) {
        _currentOrientation = orientation;
    }

    /**
     * Returns the current display orientation.
     *
     * @return current display orientation
     */
    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }


    /**
     * Returns the view model for the overlay being requested to display in
     * the specified article.  Creates one if one doesn't exist.
     *
     * @param overlay  overlay whose view model is being requested
     * @param article  the article which is the context for the overlay whose view model is being requested
     * @return a view model for the requested overlay and article, lazily created when requested, or
     * null if no view model exists for the overlay.
     */
    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        // Lookup and creation happen under one lock, so concurrent callers for the same overlay
        // share a single view model.
        synchronized (_currentOverlays) {
            ContentViewModel<?> vm = _currentOverlays.get(overlay);
            if (vm == null) {
                // Only VideoOverlay gets a view model; other overlay types return null and nothing
                // is cached for them.
                if (overlay instanceof VideoOverlay) {
                    // The article of the first request is kept; later calls with a different
                    // article get this cached instance.
                    VideoOverlayViewModel v = new VideoOverlayViewModel((VideoOverlay) overlay, article);
                    _currentOverlays.put(overlay, v);
                    vm = v;
                }
            }
            return vm;
        }
    }

    /**
     * Sets a reference in the view model to hold a reference to the current
     * view model being used to playback overlay video in the fullscreen
     * video intent.
     *
     * @param viewModel fullscreen video overlay container
     */
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel viewModel) {
        _fullscreenVideoOverlay = viewModel;
    }

    /**
     * Returns the current VideoOverlayViewModel used to display in the fullscreen
     * video player
     *
     * @return the VideoOverlayViewModel that the fullscreen video intent is using
     */
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    /**
     * Returns which orientation the current folio wants us to be in
     *
     * @return {@link com.ixvevo.android.discover.foliomodel.SupportedOrientations} for the current folio
     */
    public SupportedOrientations getOrientationToRequest() {
        return _currentFolio.getSupportedOrientations();
    }

    /**
     * Dispatched only when the folio actually changes; the message holds the old and new folio.
     */
    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}
