/*
 * Singleton wrapper around the system NotificationManager that hands out new Notification.Builder
 * instances bound to the application context and posts or cancels notifications by id.
 */
package com.ixvevo.android.discover.utils;

import android.app.Notification;
import android.app.NotificationManager;

import com.ixvevo.android.discover.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NotificationHelper {
    /**
     * Fetched once when the object is built; NOTIFICATION_SERVICE is a static constant, even
     * though it is reached through the context instance.
     */
    private NotificationManager _notificationManager = (NotificationManager) MainApplication.getAppContext().getSystemService(MainApplication.getAppContext().NOTIFICATION_SERVICE);

    @Inject
    public NotificationHelper() {
    }

    public Notification.Builder getNewBuilder() {
        return new Notification.Builder(MainApplication.getAppContext());
    }

    /**
     * Posting again with an id that is still shown replaces that notification; managerCancel with
     * the same id removes it.
     */
    public void managerNotify(int notificationId, Notification notification) {
        _notificationManager.notify(notificationId, notification);
    }

    public void managerCancel(int notificationId) {
        _notificationManager.cancel(notificationId);
    }
}
