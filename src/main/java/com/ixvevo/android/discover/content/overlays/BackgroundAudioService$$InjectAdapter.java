/*
 * Dagger binding that supplies BackgroundAudioService instances and fills in its two injected
 * fields. attach resolves the MediaPlaybackManager and OverlayFactory bindings from the linker by
 * key, getDependencies reports them as members-injection dependencies, and get or injectMembers
 * copies their provided values into the service's package-visible fields.
 */
package com.ixvevo.android.discover.content.overlays;

import com.ixvevo.android.discover.content.MediaPlaybackManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates instances of {@link BackgroundAudioService} by injecting
 * its {@link javax.inject.Inject Inject} members.
 */
public final class BackgroundAudioService$$InjectAdapter
    extends Binding<BackgroundAudioService>
    implements MembersInjector<BackgroundAudioService>, Provider<BackgroundAudioService> {
  private Binding<MediaPlaybackManager> _mediaPlaybackManager;
  private Binding<OverlayFactory> _overlayFactory;

  public BackgroundAudioService$$InjectAdapter() {
    super("com.ixvevo.android.discover.content.overlays.BackgroundAudioService", "members/com.ixvevo.android.discover.content.overlays.BackgroundAudioService", false, BackgroundAudioService.class);
  }

@SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and BackgroundAudioService is passed as the requesting
    // class.
    _mediaPlaybackManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.ixvevo.android.discover.content.MediaPlaybackManager", BackgroundAudioService.class);
    _overlayFactory = (Binding<OverlayFactory>) linker.requestBinding("com.ixvevo.android.discover.content.overlays.OverlayFactory", BackgroundAudioService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaPlaybackManager);
    injectMembersBindings.add(_overlayFactory);
  }

  @Override
  public BackgroundAudioService get() {
    // Uses the no-argument constructor, then injects fields.
    BackgroundAudioService result = new BackgroundAudioService();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(BackgroundAudioService object) {
    object._mediaPlaybackManager = _mediaPlaybackManager.get();
    object._overlayFactory = _overlayFactory.get();
  }

}
