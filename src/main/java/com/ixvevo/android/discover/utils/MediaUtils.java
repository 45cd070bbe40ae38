/*
 * Wraps the system AudioManager to register a broadcast receiver class for media buttons and as a
 * remote control client, and starts the background audio service for a playable. The AudioManager
 * is fetched once, when the object is built, and every method that registers or unregisters goes
 * through that same instance. registerRemoteControlClient registers the media button receiver
 * first and then builds the client on a pending intent aimed at that same receiver class. Callers
 * keep the returned client and later pass it to unregisterRemoteControlClient.
 */
package com.ixvevo.android.discover.utils;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.overlays.AudioPlayable;
import com.ixvevo.android.discover.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class MediaUtils {
    /**
     * Read in a field initializer, so MainApplication.getAppContext() must already return a
     * context when the injector first builds this object.
     */
    private final AudioManager _audioManager = (AudioManager) MainApplication.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    @Inject
    public MediaUtils() {
    }

    /**
     * Register a broadcast receiver as a media button event receiver.
     */
    public void registerMediaButtonEventReceiver(BroadcastReceiver receiver) {
        // Only the receiver's runtime class name and the app package are used, not the receiver
        // instance, so the system resolves the component by name.
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        _audioManager.registerMediaButtonEventReceiver(componentName);
    }

    /**
     * Register a broadcast receiver as a remote control client. This registers the same receiver
     * as media button event receiver on every call.
     */
    public RemoteControlClient registerRemoteControlClient(BroadcastReceiver receiver) {
        // Runs on every call, so each new client also re-registers the same receiver for media
        // buttons.
        registerMediaButtonEventReceiver(receiver);

        // Construct a PendingIntent object
        ComponentName componentName = new ComponentName(MainApplication.getAppContext().getPackageName(), receiver.getClass().getName());
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(componentName);
        // Request code 0 and flags 0; the pending intent delivers ACTION_MEDIA_BUTTON to the
        // receiver class named above.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(MainApplication.getAppContext(), 0, mediaButtonIntent, 0);

        // Register RemoteControlClient with the AudioManager
        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        _audioManager.registerRemoteControlClient(remoteControlClient);

        // Specify the intents supported by the remote client
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_STOP);

        // The caller owns this client and must hand it back to unregisterRemoteControlClient to
        // remove it.
        return remoteControlClient;
    }

    /**
     * Unregister a given remote control client.
     */
    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        _audioManager.unregisterRemoteControlClient(remoteControlClient);
    }

    public AudioManager getAudioManager() {
        return _audioManager;
    }

    public MediaPlayer getMediaPlayer() {
        // Returns a fresh, unshared player on every call, so the caller is responsible for
        // releasing it.
        return new MediaPlayer();
    }

    public void startBackgroundAudioService(AudioPlayable audioPlayable, String action) {
        // The caller's action string becomes the intent action the service receives.
        Intent audioPlayControlIntent = new Intent(action);
        // String.valueOf turns a null uri into the text "null" instead of throwing.
        audioPlayControlIntent.putExtra("playable_uri", String.valueOf(audioPlayable.getAudioOverlay().uri));
        // Targets the service explicitly by package and class name rather than by resolving the
        // action.
        audioPlayControlIntent.setClassName(BackgroundAudioService.PACKAGE_NAME, BackgroundAudioService.CLASS_NAME);
        MainApplication.getAppContext().startService(audioPlayControlIntent);
    }
}
