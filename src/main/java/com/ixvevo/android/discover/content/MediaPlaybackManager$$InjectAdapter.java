/*
 * Dagger binding that constructs MediaPlaybackManager and fills its two injected fields. attach
 * resolves the ActivityLifecycleService and MediaUtils bindings by key, and getDependencies
 * reports both as member-injection dependencies because the constructor takes no arguments. get
 * builds an instance with the no-argument constructor and passes it to injectMembers, so attach
 * must run before either is used.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<MediaPlaybackManager>} which also injects members.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // The arguments are the provide key, the members key, true so the binding is held as a
    // singleton, and the class that requires it.
    super("com.ixvevo.android.discover.content.MediaPlaybackManager", "members/com.ixvevo.android.discover.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.ixvevo.android.discover.utils.ActivityLifecycleService", MediaPlaybackManager.class);
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.ixvevo.android.discover.utils.MediaUtils", MediaPlaybackManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MediaPlaybackManager object) {
    // The constructor may already have set these fields from the application graph; this assigns
    // them again from the linked bindings.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._mediaUtils = _mediaUtils.get();
  }

}
