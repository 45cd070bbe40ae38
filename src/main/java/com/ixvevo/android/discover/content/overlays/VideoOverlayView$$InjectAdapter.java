/*
 * Injects dependencies into the fields of an already-built VideoOverlayView, using Dagger's
 * binding and linker types. attach looks up five bindings by class-name key, getDependencies
 * reports them as members-injection dependencies, and injectMembers copies one instance from each
 * binding into the view's package-visible fields. attach must run before injectMembers, because
 * the binding fields stay null until then.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {
    private Binding<FolioViewGestureDetector> _gestureDetector;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<BackgroundExecutor> _executor;
    private Binding<MediaPlaybackManager> _mediaManager;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * A null provide key together with the members/ key registers this binding only for filling
     * fields, not for providing VideoOverlayView instances; false marks it as not a singleton.
     */
    public VideoOverlayView$$InjectAdapter() {
        super(null, "members/com.ixvevo.android.discover.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each key is the plain fully qualified class name with no qualifier, and
        // VideoOverlayView.class is recorded as the requester.
        _gestureDetector = (Binding<FolioViewGestureDetector>) linker.requestBinding("com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector", VideoOverlayView.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("com.ixvevo.android.discover.folioview.model.FolioViewModel", VideoOverlayView.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor", VideoOverlayView.class);
        _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ixvevo.android.discover.content.MediaPlaybackManager", VideoOverlayView.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.concurrent.ThreadUtils", VideoOverlayView.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All five go into the members-injection set and none into getBindings, because they fill
        // fields rather than constructor arguments.
        injectMembersBindings.add(_gestureDetector);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_mediaManager);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public void injectMembers(VideoOverlayView object) {
        // get() is called on every injection, so whether views share an instance depends on the
        // scope of the requested binding.
        object._gestureDetector = _gestureDetector.get();
        object._folioViewModel = _folioViewModel.get();
        object._executor = _executor.get();
        object._mediaManager = _mediaManager.get();
        object._threadUtils = _threadUtils.get();
    }
}
