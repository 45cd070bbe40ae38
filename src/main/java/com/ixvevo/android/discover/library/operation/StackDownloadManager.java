/*
 * Keeps downloads in a stack where only the head runs. monitor and the state-change handler push a
 * newly active download to the front and pause the previous head. The done handler pops the
 * finished head and starts the next entry that can start. The head's progress, done and
 * folio-change handlers drive one status-bar notification with id 0 and, for one marketplace
 * setting, a progress broadcast. Lifecycle callbacks track the resumed activity so a folio can be
 * opened automatically on the library screen. Deque, activity and owner are shared under the
 * deque's lock; notification state is guarded by the instance monitor.
 */
package com.ixvevo.android.discover.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import com.ixvevo.android.discover.LibraryActivity;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.configuration.SettingsService;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.library.FolioOpenController;
import com.ixvevo.android.discover.library.model.Marketplace;
import com.ixvevo.android.discover.library.preview.FolioPreviewProvider;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.PropertyChange;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.NotificationHelper;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

/**
 * Download alternate implementation
 */

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager
{
    /**
     * Filled by the application-graph injection in the constructor and again by the inject
     * adapter. Used to run a download the first time it starts.
     */
    @Inject
    BackgroundExecutor _executor;
    @Inject
    FolioOpenController _folioOpenController;
    @Inject
    NotificationHelper _notificationHelper;
    @SuppressWarnings("unused")
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    @SuppressWarnings("unused")
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    SettingsService _settingsService;
    
    /**
     * Replaced with a fresh builder each time monitor accepts an active download. The handlers
     * then change that same builder, so it carries the head download's content. It stays null
     * until the first such monitor call.
     */
    private Notification.Builder _notificationBuilder = null;
    private Resources _resources;
    private Context _context;
    /**
     * Last progress sent, in thousandths of the total (0 to 1000). -1 means nothing has been sent,
     * so a first value of 0 is not skipped as a repeat.
     */
    private int _notificationProgress = -1;
    /**
     * Folio whose download the notification shows. It is compared by reference in informOfArchive,
     * the paused branch and sendNotification.
     */
    private Folio _notificationFolio = null;
    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
    
    /**
     * The first entry is the running download. Entries behind it are paused downloads waiting to
     * resume in stack order. Every access happens inside synchronized (_downloadDeque).
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque = new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * Owner of the download that last became head. tryOpenFolio only auto-opens a folio equal to
     * it, and every activity pause or resume clears it.
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    /**
     * The currently resumed activity, or null between a pause and the next resume. tryOpenFolio
     * only opens a folio when this is a LibraryActivity.
     */
    private Activity _currentActivity = null;
    
    @Inject
    public StackDownloadManager(Context context)
    {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        // Seeds the current activity here, since the lifecycle callbacks only report activities
        // resumed after registration.
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        // Kept for building the intents and pending intents used in the handlers.
        _context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState)
    {   
    }

    @Override
    public void onActivityDestroyed(Activity activity)
    {
    }

    @Override
    public void onActivityPaused(Activity activity)
    {
        // Clearing the owner on any pause means a download that became head before the user left
        // will not auto-open. Only a download that becomes head after the next resume can.
        synchronized (_downloadDeque)
        {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity)
    {
        synchronized (_downloadDeque)
        {
            // Also clears the owner, so a download pushed while an earlier activity was showing
            // does not auto-open in this one.
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState)
    {
    }

    @Override
    public void onActivityStarted(Activity activity)
    {
    }

    @Override
    public void onActivityStopped(Activity activity)
    {
    }
    
    /**
     * Opens the folio only when four conditions all hold. It must be the owner of the download
     * that last became head, and the resumed activity must be the library screen. The controller
     * must allow auto-open, and the folio's current operation id must start with "Native-". Called
     * both when a download completes and when a folio turns viewable.
     */
    private void tryOpenFolio(Folio folio)
    {
        // they just downloaded this one, they are still the Library Activity?
       if (folio.equals(_mostRecentlyDownloaded) && _currentActivity instanceof LibraryActivity &&
             _folioOpenController.canAutoOpenFolio(folio) &&
             isOperationStartedFromNative(folio.getCurrentStateChangingOperation()))
       {
          // Cleared before opening so that, if both triggers fire for one folio, the second finds
          // no match and does not open it again.
          _mostRecentlyDownloaded = null;
          _folioOpenController.openFolio(folio);
       }
    }
    
    // we only want to auto open a folio if its operation was started natively (id prefixed "Native-")
    private boolean isOperationStartedFromNative(Operation<?> op)
    {
       // A null operation or null id gives false, so a folio with no current operation is never
       // auto-opened.
       return (op != null && op.getId() != null && op.getId().startsWith("Native-"));
    }
    
    /**
     * pauses the download and removes its signal handlers
     * @return the result of pausing the download
     */
    private boolean internalPause(BaseFolioDownload<?> operation)
    {
        boolean withinPauseTime = false;
        if (operation != null)
        {   
            operation.trackPausedByAnotherDownload();
            // Handlers come off before pausing, so events from the paused download no longer reach
            // the progress, done or change handlers.
            removeSignalHandlers(operation);
            // Its state-change handler stays attached, so if this download becomes active again,
            // that handler moves it back to the head.
            withinPauseTime = operation.pause();
        }
        return withinPauseTime;
    }
    
    /**
     * starts or resumes the download and adds its signal handlers
     * @return whether the download is running
     */
    private boolean internalStart(BaseFolioDownload<?> operation)
    {
        boolean withinDownloadTime = false;
        if (operation != null)
        {
            // Handlers go on before the call, so a signal raised during resume or start is caught.
            // They come off again below if the download did not run.
            addSignalHandlers(operation);       
            // A cancelled download counts as not started, so the advancing loop in _doneHandler
            // drops it.
            if (operation.isPaused())
                withinDownloadTime = operation.resume();            
            else if (operation.isCancelled())
                withinDownloadTime = false;
            else
            {
                try
                {
                    // A new download runs on the injected background executor. One already started
                    // throws DoubleStartException, which is logged and counted as not running.
                    operation.start(_executor);
                    withinDownloadTime = true;
                } catch (Operation.DoubleStartException e)
                {
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }
            if (!withinDownloadTime)
            {
                // Removing them keeps a download that did not run from updating the notification.
                removeSignalHandlers(operation);
            }
        }
        return  withinDownloadTime;
    }
    
    private void addSignalHandlers(BaseFolioDownload<?> operation)
    {
        // These three are always added and removed together. The change handler is attached to the
        // owner cast to Folio, so an owner of another type throws ClassCastException here.
        operation.getWorkDoneSignal().add(_doneHandler);
        operation.getProgressSignal().add(_progressHandler);
        ((Folio) operation.getOwner()).getChangedSignal().add(_changeHandler);
    }
    
    private void removeSignalHandlers(BaseFolioDownload<?> operation)
    {
        operation.getWorkDoneSignal().remove(_doneHandler);
        operation.getProgressSignal().remove(_progressHandler);
        ((Folio) operation.getOwner()).getChangedSignal().remove(_changeHandler);
    }
    
    @Override
    public void monitor(BaseFolioDownload<?> operation)
    {
        // A finished download is ignored, and no handler is attached to it.
        if (!operation.isDone())
        {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]", 
                    operation.getState(), operation.getFolioName());
            // Attached to every unfinished download, active or not. A download that becomes active
            // later is then pushed to the head by the state-change handler.
            operation.getStateChangeSignal().add(_stateChangeHandler);
            if (operation.isActive())
            {
                synchronized (_downloadDeque)
                {
                    BaseFolioDownload<?> oldDownload = _downloadDeque.peek();
                    // Pauses the current head before pushing, so at most one download runs. peek
                    // returns null on an empty deque, and internalPause ignores null.
                    internalPause(oldDownload);
                    // Reset so the new download's first value is not skipped for matching the
                    // previous download's last value.
                    _notificationProgress = -1;
                    Folio folio = operation.getFolio();
                    _notificationFolio = folio;
                    // A fresh builder drops the previous download's completed text, green icon,
                    // auto-cancel and tap intent.
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_running_no_bg));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.notification_marker_grey);
                    // Progress is in thousandths: 250 of 1000 bytes gives 250. The math is done in
                    // double, so a zero total gives infinity or NaN. The int cast turns those into
                    // Integer.MAX_VALUE or 0, and sendNotification clamps the bar to 0..1000. The
                    // bar is indeterminate while the progress state comes before DOWNLOADING.
                    sendNotification(folio, (int) ((1000.0 * operation.getProgress().getBytesDownloaded()) / operation.getProgress().getTotalBytes()), operation.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
                    // The new download becomes the head. The paused old head stays just behind it
                    // and is resumed when this one is done.
                    _downloadDeque.addFirst(operation);
                    addSignalHandlers(operation);
                    // Marks this owner for auto-open when the download completes or its folio
                    // turns viewable.
                    _mostRecentlyDownloaded = operation.getOwner();
                }
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio)
    {
        // Reference comparison: only the folio the notification currently shows cancels
        // notification 0.
        if (folio == _notificationFolio)
        {
            _notificationHelper.managerCancel(0);
        }
    }

    @Override
    public void clearDownloadQueueExceptTop()
    {
        synchronized(_downloadDeque)
        {
            // Removes entries from the tail until the first and last are the same object. With [A,
            // B, C] it drops C, then B, and keeps A. An empty deque exits at once. Dropped entries
            // lose their handlers but are not paused or cancelled here.
            while (_downloadDeque.peekFirst() != null && _downloadDeque.peekFirst() != _downloadDeque.peekLast())
            {
                removeSignalHandlers(_downloadDeque.removeLast());
            }
        }
    }

    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {           
            // One handler object serves every download, so this value carries across downloads. A
            // new download whose first fraction equals the old last value is skipped here.
            private int _lastProgress = -1;
            
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                FolioDownloadProgress progress = operation.getProgress();
                // 257 of 1000 bytes gives 257 thousandths, which is shown below as 257 / 10 =
                // "25%" using integer division.
                int fraction = (int) ((1000.0 * progress.getBytesDownloaded()) / progress.getTotalBytes());   
                
                if (fraction != _lastProgress)
                {
                    _lastProgress = fraction;
                    
                    Folio folio = (Folio) operation.getOwner();
                    // A viewable folio gets a tap intent into the folio screen, carrying its id,
                    // while it is still downloading. Otherwise the notification goes back to the
                    // not-yet-viewable content with no intent.
                    if (folio != null && (folio.isViewable()))
                    {
                        Intent intent = new Intent(_context, FolioActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("folioId", folio.getId());
                        _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_running_with_bg));
                        _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_running_with_bg));
                        _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                    }
                    else
                    {
                        _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
                        _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_running_no_bg));
                        _notificationBuilder.setOngoing(true);
                        _notificationBuilder.setContentInfo(null);
                        _notificationBuilder.setTicker(null);
                        _notificationBuilder.setContentIntent(null);
                        _notificationBuilder.setSmallIcon(R.drawable.notification_marker_grey);
                    }
                    
                    _notificationBuilder.setContentInfo(fraction / 10 + "%");
                    // Passes the owner, so sendNotification retitles the notification if another
                    // folio's download has taken it over.
                    sendNotification((Folio) operation.getOwner(), fraction, progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING.ordinal());
                }
            }
        };
        
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                // A done download drops its state-change handler. The done handler, not this one,
                // pops the stack.
                if (operation.isDone())
                    operation.getStateChangeSignal().remove(_stateChangeHandler);
                else
                {
                    OperationState state = operation.getState();
                    String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
                    
                    if (operation.isActive())
                    {
                        synchronized(_downloadDeque)
                        {
                            BaseFolioDownload<?> oldDownload = _downloadDeque.peek();
                            
                            // If it is already the head, nothing moves. Otherwise this download
                            // became active from elsewhere, and it preempts the current head.
                            if (operation.equals(_downloadDeque.peek()))
                            {
                                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                            }
                            else
                            {
                                DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s] explicit", state, folioName);
                                internalPause(oldDownload);
                                // Removing it first keeps one entry per download when a paused
                                // entry resumes from the middle. The old head, now paused, is next
                                // in line behind it.
                                if (_downloadDeque.contains((BaseFolioDownload<?>)operation))
                                    _downloadDeque.remove((BaseFolioDownload<?>) operation);
                                _downloadDeque.addFirst((BaseFolioDownload<?>) operation);
                                addSignalHandlers((BaseFolioDownload<?>) operation);
                                _mostRecentlyDownloaded = operation.getOwner();
                            }
                        }
                    }
                    else if (operation.isPaused())
                    {
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                        // Only the download the notification shows cancels it. The broadcast then
                        // reports the last progress recorded.
                        if (_notificationFolio == operation.getOwner())
                        {
                            _notificationHelper.managerCancel(0);
                            sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
                        }
                    }
                }
            }
        };
        
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>()
        {
            @SuppressLint("NewApi")
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation)
            {
                OperationState state = operation.getState();
                Throwable throwable = operation.getThrowable();
                String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
                
                // A completed download gets a finished notification that can be tapped. Any other
                // done state cancels notification 0 instead.
                if (operation.getState().equals(OperationState.COMPLETED))
                {
                   final Folio folio = ((Folio)operation.getOwner());
                   // Under that one marketplace no finished notification is posted. Only the
                   // broadcast with progress 1000 (100.0 percent) is sent.
                   if ((!(_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))))
                   {
                       Intent intent = new Intent(_context, FolioActivity.class);
                       intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                       intent.putExtra("folioId", folio.getId());
                       _notificationBuilder.setSmallIcon(R.drawable.notification_marker_green);
                       _notificationBuilder.setContentText(_resources.getString(R.string.notification_download_complete));
                       _notificationBuilder.setProgress(0, 0, false);
                       _notificationBuilder.setContentInfo(null);
                       _notificationBuilder.setOngoing(false);
                       _notificationBuilder.setTicker(_resources.getString(R.string.notification_download_complete));
                       _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                       // Together with setOngoing(false), this lets the user swipe the finished
                       // notification away or tap it to dismiss it.
                       _notificationBuilder.setAutoCancel(true);
                       // Notification.Builder.build() exists from API 16 (Jelly Bean); older
                       // versions use getNotification().
                       if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                          _notificationHelper.managerNotify(0, _notificationBuilder.build());
                       else
                          _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
                   }
                   sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000);
                }
                else
                {
                    _notificationHelper.managerCancel(0);
                    sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
                }
                if (throwable == null)
                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                else
                    DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]", state, folioName);
                
                synchronized (_downloadDeque)
                {
                    // Only a done head advances the stack. A done download further back stays in
                    // the deque.
                    if (operation.equals(_downloadDeque.peek()))
                    {
                        // Pops the finished head, then the loop below works through the rest. For
                        // [B (cancelled), C (paused)], B fails to start and is polled off, and
                        // then C resumes. On an empty deque, peek gives null, internalStart
                        // returns false and poll returns null, which ends the loop.
                        BaseFolioDownload<?> oldDownload = _downloadDeque.poll();
                        removeSignalHandlers(oldDownload);
                        // start the next queued download, dropping those that cannot be started
                        while (!internalStart(_downloadDeque.peek()) && _downloadDeque.poll() != null)
                        {
                        }
                    }
                }
                
                // Auto-open runs after the stack has advanced and outside the lock.
                if (state.equals(OperationState.COMPLETED))
                {
                   final Folio folio = ((Folio)operation.getOwner());
                   DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it", folio);
                   tryOpenFolio(folio);
                }
            }
        };
        
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler = new Signal.Handler<List<PropertyChange<Folio>>>()
        {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> arg)
            {
                // Every change in the batch is checked. Any change to "isViewable" triggers an
                // auto-open attempt, whatever the new value is.
                for (PropertyChange<Folio> change : arg)
                {
                    if (change.getPropertyName().equals("isViewable"))
                    {
                        final Folio folio = change.getChangedObject();
                        DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it", folio);
                        tryOpenFolio(folio);
                    }
                }
            }
        };
        
    @SuppressLint("NewApi")
    private synchronized void sendNotification(Folio folio, int fraction, boolean indeterminate)
    {
        // Skips a value equal to the last one recorded, so repeated progress callbacks do not
        // re-post the notification.
        if (fraction != _notificationProgress)
        {
            if (_notificationFolio != folio)
            {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " " + folio.getFolioNumber());
            }
            
            if (!((_settingsService.getMarketplace().equals(Marketplace.SAMSUNG))))
            {
                _notificationProgress = fraction;
                // The raw value is recorded before clamping, but the bar always receives a value
                // between 0 and 1000.
                fraction = Math.min(1000, Math.max(0, fraction));
                _notificationBuilder.setProgress(1000, fraction, indeterminate);
                _notificationBuilder.setLargeIcon(android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.logo));

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    _notificationHelper.managerNotify(0, _notificationBuilder.build());
                else
                    _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
            }

            // Uses the folio's current operation as the broadcast source. The broadcast does
            // nothing unless that marketplace is configured.
            sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), fraction);
        }
    }
    
    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> operation, int progress)
    {
        // Sends nothing for a null operation, for example a folio with no current operation, or
        // under any other marketplace.
        if (operation != null && _settingsService.getMarketplace().equals(Marketplace.SAMSUNG))
        {
            Folio folio = operation.getFolio();
            Intent intent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
            intent.putExtra("productId", folio.getProductId());
            intent.putExtra("state", operation.getState().toString());
            // Converts thousandths to a percent: 1000 becomes 100.0 and 257 becomes 25.7. A
            // recorded -1 becomes -0.1.
            intent.putExtra("progress" , progress / 10.0);
            MainApplication.getAppContext().sendBroadcast(intent);
        }
    }


}
