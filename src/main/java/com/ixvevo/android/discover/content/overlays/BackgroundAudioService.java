/*
 * Keeps a foreground notification with playback controls for the audio overlay that the
 * MediaPlaybackManager holds as its background playable. Each start command re-reads that
 * playable, rebuilds the notification text and button intents, then handles an action string:
 * toggle, play, pause, refresh the play/pause icon, or stop. The notification buttons send their
 * intents back to this same service, so controls tapped outside the app come back through
 * onStartCommand. When there is no background playable, or its state is RESET, the service stops
 * itself.
 */
package com.ixvevo.android.discover.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.delegates.IPlayable;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    /**
     * Used with CLASS_NAME to address the notification intents explicitly to this service; the
     * application must exist when this class loads.
     */
    public final static String PACKAGE_NAME = MainApplication.getApplication().getPackageName();
    public final static String CLASS_NAME = BackgroundAudioService.class.getCanonicalName();

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Inject
    OverlayFactory _overlayFactory;

    private AudioPlayable _playable = null;

    private RemoteViews _remoteView = null;
    private NotificationCompat.Builder _builder = null;

    @Override
    public void onCreate() {
        // Must come first, since the lines below use the injected _overlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.alaudf_root, 2130837521);

        _builder = _overlayFactory.getBuilderForAudioNotification(this);
        _builder.setSmallIcon(R.drawable.ic_action_play);
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);

        updatePlayable();
    }

    /**
     * Stops the service when the manager has no background playable, so no notification is shown
     * for nothing.
     */
    private void updatePlayable() {
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
            DpsLog.e(DpsLogCategory.AUDIO, "Failed to retrieve background audio playable for notification. Will not display notification.");
            stopSelf();
        } else {
            String displayTitle = _playable.getDisplayTitle();
            _builder.setTicker(displayTitle);
            _remoteView.setTextViewText(R.id.alaudf_text1, displayTitle);
            _remoteView.setTextViewText(R.id.alaudf_text2, _playable.getDisplaySubtext());

            // Both pending intents use request code 0 but have different actions, so they stay
            // separate; FLAG_UPDATE_CURRENT swaps in the latest playable URI extra.
            Intent mpIntent = new Intent("TOGGLE_BACKGROUND_AUDIO");
            mpIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            mpIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.alaudf_imageview1,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, mpIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent("STOP_BACKGROUND_AUDIO");
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.alaudf_imageview2,
                    PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // Uses the same notification id as updatePlayState, so each call replaces the one
            // ongoing notification.
            startForeground(11, _builder.build());
        }
    }

    /**
     * Only the toggle icon changes here; a RESET state stops the service without posting the
     * notification again.
     */
    private void updatePlayState() {
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PLAYING:
                _remoteView.setImageViewResource(R.id.alaudf_imageview1, R.drawable.ic_action_pause);
                break;

            case PAUSED:
                _remoteView.setImageViewResource(R.id.alaudf_imageview1, R.drawable.ic_action_play);
                break;

            case RESET:
                stopSelf();
                return;

            default:
                break;
        }

        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;

        // Runs before the action is handled, so the notification always shows the current
        // background playable; a null intent does nothing beyond this refresh.
        updatePlayable();

        if(_playable != null) {
            IPlayable playDelegate = _playable.getPlayDelegate();

            if ("TOGGLE_BACKGROUND_AUDIO".equals(action)) {
                switch (playDelegate.getPlayState()) {
                    case PLAYING:
                        playDelegate.pause();
                        break;
                    case PAUSED:
                        playDelegate.play();
                        break;
                    case RESET:
                        stopSelf();
                        break;

                    default:
                        break;
                }

            } else if ("PLAY_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.play();

            } else if ("PAUSE_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.pause();

            } else if ("UPDATE_BACKGROUND_AUDIO_NOTIFICATION".equals(action)) {
                updatePlayState();

            } else if ("STOP_BACKGROUND_AUDIO".equals(action)) {
                playDelegate.reset();
                // Clearing the manager's background playable means a later start command finds
                // none and stops at once.
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // Asks the system to restart the service after it is killed, which arrives here with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
