package com.ixvevo.android.discover.folioview;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.R;
import com.ixvevo.android.discover.content.ContentFactory;
import com.ixvevo.android.discover.content.MediaPlaybackManager;
import com.ixvevo.android.discover.content.RendererFactory;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.SupportedOrientations;
import com.ixvevo.android.discover.foliomodel.parser.FolioReaderException;
import com.ixvevo.android.discover.foliomodel.parser.FolioXmlReader;
import com.ixvevo.android.discover.folioview.controller.FolioViewController;
import com.ixvevo.android.discover.folioview.controller.HudViewController;
import com.ixvevo.android.discover.folioview.controller.NavigationController;
import com.ixvevo.android.discover.folioview.controller.ViewControllerFactory;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureDetector;
import com.ixvevo.android.discover.folioview.gesture.FolioViewGestureListener;
import com.ixvevo.android.discover.folioview.model.FolioViewModel;
import com.ixvevo.android.discover.folioview.view.FolioDrawerLayout;
import com.ixvevo.android.discover.image.BitmapFactory;
import com.ixvevo.android.discover.image.BitmapPool;
import com.ixvevo.android.discover.library.model.LibraryModel;
import com.ixvevo.android.discover.library.operation.FolioParse;
import com.ixvevo.android.discover.library.operation.Operation;
import com.ixvevo.android.discover.library.operation.OperationFactory;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.ContentImpl;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.FolioPart;
import com.ixvevo.android.discover.model.Orientation;
import com.ixvevo.android.discover.model.ScrollPosition;
import com.ixvevo.android.discover.pdf.PdfManager;
import com.ixvevo.android.discover.persistence.PersistenceManager;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.DeviceUtils;
import com.ixvevo.android.discover.utils.DpsActivity;
import com.ixvevo.android.discover.utils.ModificationKey;
import com.ixvevo.android.discover.utils.StorageLocation;
import com.ixvevo.android.discover.utils.StorageUtils;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.sql.SQLException;

import javax.inject.Inject;

/**
 * Activity showing the current folio. Interaction with the content is delegated to the FolioViewController
 * created for the folio; this Activity wires up lifecycle, menu and navigation events.
 */
public class FolioActivity extends DpsActivity
{
    @Inject StorageUtils _storageUtils;
    @Inject FolioViewGestureDetector _gestureDetector;
    @Inject FolioViewGestureListener _gestureListener;

    @Inject DeviceUtils _deviceUtils;
    @Inject NavigationController _navigationController;
    @Inject ContentFactory _contentFactory;
    @Inject FolioXmlReader _folioXmlReader;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject LibraryModel _libraryModel;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioViewModel _viewModel;
    @Inject RendererFactory _rendererFactory;
    @Inject BitmapFactory _bitmapFactory;
    @Inject BitmapPool _bitmapPool;
    @Inject PdfManager _pdfManager;
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject PersistenceManager _persistenceManager;
    @Inject ThreadUtils _threadUtils;

    // references
    private FolioViewController _folioViewController;

    // private fields
    private final Object _folioParseOperationLock = new Object();
    /**
     * Guarded by _folioParseOperationLock. It holds at most one parse, which is started in
     * onCreate and cleared when that parse completes, when a new one replaces it, or in onDestroy.
     */
    private FolioParse _folioParseOperation;
    private final Signal.Handler<Operation<FolioParse.Progress>> _folioParseHandler =
        new Signal.Handler<Operation<FolioParse.Progress>>()
        {
            // The completion handler reads and clears the shared reference only under the lock.
            // Any failure is handed to postParseError, which switches to the UI thread before
            // finishing.
            @Override
            public void onDispatch(final Operation<FolioParse.Progress> operation)
            {
                // lock and ensure we're still the latest reference
                String folioId = null;
                synchronized(_folioParseOperationLock)
                {
                    // set the folio id down here to minimize the risk of the operation ending
                    // out from under us (only one caller can access the op now)
                    if (_folioParseOperation != null)
                    {
                        folioId = _folioParseOperation.getFolioId();
                    }
                    // Cleared whatever its previous value, so once a parse has completed onDestroy
                    // finds nothing left to cancel.
                    _folioParseOperation = null;
                }

                // log
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Lazy parse of %s completed!", folioId == null ? "<unknown>" : folioId);

                // A null throwable means the parse succeeded; only a failure ends the activity.
                final Throwable throwable = operation.getThrowable();
                if (throwable != null)
                {
                    // fail out
                    postParseError(throwable);
                }
            }
        };

    // back button
    private MenuItem _backButton = null;
    /**
     * Set in onCreate when the folio allows only one orientation and the device is in the other.
     * While true, no listeners, views or parse are set up, and onDestroy skips removing the
     * back-stack handlers that were never added.
     */
    private boolean _activityNeedsRotation = false;
    private FolioDrawerLayout _contentView = null;

    // HUD
    private HudViewController _hudController;

    /**
     * Shows the back button once a position has been saved. It runs on the UI thread because the
     * menu item must be changed there, and the item is null until onCreateOptionsMenu has run.
     */
    private final Signal.Handler<Void> _backStackSavedHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void value)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    if (_backButton != null)
                    {
                        if (!_backButton.isVisible())
                        {
                            _backButton.setVisible(true);
                        }
                    }
                }
            });
        }
    };

    /**
     * Hides the back button when no earlier reading position remains, and restarts the HUD timer
     * after each back navigation.
     */
    private final Signal.Handler<Void> _navigatedBackHandler = new Signal.Handler<Void>()
    {
        @Override
        public void onDispatch(final Void value)
        {
            _threadUtils.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // if we navigated back to the earliest remembered position, kill the back button
                    if(!_navigationController.canGoToPreviousReadingPosition())
                    {
                        _backButton.setVisible(false);
                    }
                    //restart hud timer
                    _hudController.startHudTimer();
                }
            });
        }
    };
    // storage changed handler
    private Signal.Handler<Void> _storageChangedHandler = null;

    public FolioActivity()
    {
        super();

        // inject ourselves
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // NOTE: this method can be called potentially two ways:
        // 1. by the Android system asking us to recreate
        // 2. by our own code asking us to start with a folio on the FolioActivity extras
        //
        // in both cases, we're intended to obtain the referent of our work from
        // the extras and attempt to load it if we can and fail if we cannot

        // attempt to get a folio from the incoming FolioActivity extras
        final Folio folio = getFolioFromExtras(getIntent().getExtras());

        // A missing folio, or one not marked viewable, ends the activity at once. The rest of
        // onCreate is skipped, leaving the HUD and folio view controllers null.
        if (folio == null || !folio.isViewable())
        {
            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Failed to load a folio from the Activity extras");
            finish();
        }
        else
        {
            // set the passed-in folio right away
            _viewModel.setCurrentFolio(folio);

            // close the folio when its storage location goes away or becomes read-only
            _storageChangedHandler = new Signal.Handler<Void>()
            {
                @Override
                public void onDispatch(Void value)
                {
                    Folio currentFolio = _viewModel.getCurrentFolio();
                    if(currentFolio != null)
                    {
                        // A null location means the volume holding the folio is gone; a read-only
                        // volume also closes the folio.
                        StorageLocation location = _storageUtils.getLocation(currentFolio.getVolumeId());
                        if (location == null || !location.canWrite())
                        {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, "Storage location removed");
                            finish();
                        }
                    }
                }
            };

            // Registered before the orientation check; onDestroy removes it when the activity
            // finishes or is recreated.
            _storageUtils.getStorageChangedSignal().add(_storageChangedHandler);

            // Created and hidden before the orientation check. onResume, toggleToc and the tap
            // listener all use it afterwards.
            _hudController = _controllerFactory.createHudViewController(this, folio);
            _hudController.hideHud();

            // determine if we can support this folio in its current orientation
            // if not, we need to invert the orientation and recreate the activity
            // note that we always assume that the OS does the right thing with most
            // high-level state, so we don't spend much effort with resetting currently
            // active folios, etc.

            // get the orientation we should be displaying in
            final SupportedOrientations orientationToRequest = _viewModel.getOrientationToRequest();

            // in case of no valid orientation to show, abort and show error
            if (orientationToRequest == SupportedOrientations.NONE)
            {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.no_supported_folio_orientation));
                finish();
            }
            else
            {
                // determine whether or not a rotation is necessary based on the requested orientation
                final Orientation currentOrientation = _deviceUtils.getCurrentOrientation();
                // Only the two single-orientation values can force a rotation; any other value
                // besides NONE leaves _activityNeedsRotation false. For example, a portrait-only
                // folio opened in landscape sets it to true.
                if (orientationToRequest == SupportedOrientations.PORTRAIT_ONLY)
                {
                    _activityNeedsRotation = currentOrientation == Orientation.LANDSCAPE;
                }
                else if (orientationToRequest == SupportedOrientations.LANDSCAPE_ONLY)
                {
                    _activityNeedsRotation = currentOrientation == Orientation.PORTRAIT;
                }

                // request the orientation, rotating the screen if necessary
                final boolean allowRecreate = true;
                // With recreation allowed, a needed rotation is expected to rebuild the activity
                // in the new orientation. The setup below therefore runs only in an instance that
                // is already oriented correctly.
                _deviceUtils.setRequestedOrientation(this, orientationToRequest, allowRecreate);

                // set up listeners and view hierarchy if no rotation is imminent
                if (!_activityNeedsRotation)
                {
                    //Allows us to use volume controls within a folio
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);

                    // set the current Folio
                    _navigationController.setCurrentFolio(folio);

                    // register back stack handlers
                    _navigationController.getNewPositionSavedSignal().add(_backStackSavedHandler);
                    _navigationController.getNavigatedBackSignal().add(_navigatedBackHandler);

                    // create the folio view controller
                    _folioViewController = _controllerFactory.createFolioController(folio, this);

                    // The controller's root view must be a FolioDrawerLayout, because toggleToc
                    // opens and closes its left drawer.
                    _contentView = (FolioDrawerLayout) _folioViewController.getView();

                    // set the view
                    setContentView(_contentView);

                    // update model with the current orientation so HUD (etc) can pick it up
                    _viewModel.setCurrentOrientation(currentOrientation);

                    // determine which position we should focus when presenting this folio
                    final int focusIndex;
                    // At BEGINNING, a right-bound folio opens on its last article and a left-bound
                    // one on its first. With 12 articles, the right-bound index is 11.
                    if (folio.getScrollPosition().equals(ScrollPosition.BEGINNING))
                    {
                        if (folio.isRightBinding())
                        {
                            focusIndex = folio.getArticles().size() - 1;
                        }
                        else
                        {
                            focusIndex = 0;
                        }
                    }
                    else
                    {
                        // Otherwise the saved scroll position decides which article is parsed
                        // first.
                        focusIndex = folio.getScrollPosition().getFocusIndex();
                    }

                    //inject tap intercept handler
                    _gestureListener.setRoot(_contentView);

                    // Only taps the content leaves unhandled reach this listener. A single tap
                    // dismisses the keyboard and toggles the HUD.
                    _gestureListener.setUnhandledOnDoubleTapListener(new GestureDetector.OnDoubleTapListener() {

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent e) {
                            // any unhandled taps should close the keyboard
                            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                            View focusedView = getCurrentFocus();
                            if (focusedView != null)
                            {
                                imm.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                                focusedView.clearFocus();
                            }

                            if(_hudController != null)
                            {
                                if (_hudController.hudIsVisible())
                                {
                                    _hudController.hideHud();
                                }
                                else
                                {
                                    _hudController.showHud();
                                }

                                // The tap counts as consumed once the HUD has been toggled; it is
                                // passed on only when there is no HUD controller.
                                return true;
                            }
                            return false;
                        }

                        @Override
                        public boolean onDoubleTap(MotionEvent e) {
                            return false;
                        }

                        @Override
                        public boolean onDoubleTapEvent(MotionEvent e) {
                            return false;
                        }
                    });

                    final String folioId = folio.getId();
                    // Any parse left from an earlier start is cancelled before the new one is
                    // created, so this activity tracks only one parse at a time.
                    synchronized (_folioParseOperationLock)
                    {
                        if (_folioParseOperation != null)
                        {
                            _folioParseOperation.cancel();
                            _folioParseOperation = null;
                        }

                        // start the lazy loading of this folio
                        // note: we intentionally perform all of this within
                        // the synchronized statement so other threads always
                        // see a consistent parse operation reference
                        _folioParseOperation = _operationFactory.createFolioParse(folio, focusIndex);
                        _folioParseOperation.getWorkDoneSignal().addOnce(_folioParseHandler);

                        // kick off parse
                        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Kicking off lazy parse of %s...", folioId);

                        try
                        {
                            // A second start of the same operation is only logged. The reference
                            // stays set so onDestroy can still cancel it.
                            _folioParseOperation.start(_executor);
                        }
                        catch (Operation.DoubleStartException e)
                        {
                            DpsLog.e(DpsLogCategory.FOLIO_VIEW, e);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        // The HUD starts hidden on every resume. A recreate is scheduled only if the device
        // orientation changed while the activity was away.
        super.onResume();

        //hide hud at start
        _hudController.hideHud();

        //if we should recreate
        if (shouldRecreate()) recreateActivity();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Touches that child views leave unconsumed go to the folio gesture detector, whose result
        // reports whether the event was handled.
        return _gestureDetector.onTouchEvent(event);
    }

    /**
     * Obtains the folio to show from the intent extras, either by id from the library model
     * or by reading the folio manifest from a given directory.
     */
    private Folio getFolioFromExtras(final Bundle extras)
    {
        Folio ret = null;

        if (extras == null)
        {
            DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Bundle extras are null. Arguments are required to start the folio activity");
        }
        else
        {
            // An id takes precedence; the directory extras are read only when "folioId" is absent.
            final String folioId = extras.getString("folioId");

            // is this a folio that we already know about?
            if (folioId != null)
            {
                // always assume the library model has the folio we're loading if we were sent an id
                Folio tempFolio = _libraryModel.getFolios().get(folioId);

                if(tempFolio != null)
                {
                    ret = tempFolio;
                }
            }
            else
            {
                // "folio_dir" may be a Uri, which is used as is, or any other object, whose
                // toString is treated as a path.
                final Object path = extras.get("folio_dir");

                if (path == null)
                {
                    DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Folio root directory was null");
                }
                else
                {
                    // Scheme and manifest extras are used only when they are strings; otherwise
                    // "file" and "Folio.xml" apply.
                    final Object scheme = extras.get("folio_scheme");
                    final Object manifest = extras.get("folio_manifest");

                    // defaults
                    String localScheme = "file";
                    String localManifest = "Folio.xml";

                    if (scheme instanceof String)
                    {
                        localScheme = (String)scheme;
                    }

                    if (manifest instanceof String)
                    {
                        localManifest = (String)manifest;
                    }

                    Uri localPath;
                    if (path instanceof Uri)
                    {
                        localPath = (Uri)path;
                    }
                    else
                    {
                        localPath = Uri.parse(localScheme + "://" + path.toString());
                    }

                    // build the full URI to the manifest
                    final Uri manifestPath = Uri.withAppendedPath(localPath, localManifest);

                    // get a content resolver
                    Context context = this.getApplicationContext();
                    // Opening through the ContentResolver accepts both file and content URIs.
                    final ContentResolver contentResolver = context.getContentResolver();

                    // read the manifest
                    InputStream manifestInputStream = null;
                    try
                    {
                        manifestInputStream = contentResolver.openInputStream(manifestPath);

                        ret = _folioXmlReader.readTopLevelFolioXml(manifestInputStream, localPath);

                        // set up the folio to be viewable
                        try
                        {
                            // The folio setters need the ModificationKey that ContentImpl keeps in
                            // a private field, so it is read by reflection here. If that field is
                            // renamed, the lookup throws, the catch below logs it and the folio is
                            // dropped.
                            Field f = ContentImpl.class.getDeclaredField("modificationKey");
                            f.setAccessible(true);
                            ModificationKey key = (ModificationKey)f.get(ret);

                            ret.setInstalled(key, true);
                            ret.setViewable(key, true);
                            // A folio read from a directory is marked installed and viewable on
                            // the "internal" volume. onCreate's isViewable check and the storage
                            // handler both read these values.
                            ret.setVolumeId(key, "internal");

                            // Every part is marked installed as well.
                            for(String k : ret.getPartsMap().keySet())
                            {
                                ((FolioPart) ret.getPartsMap().get(k)).setInstalled(key, true);
                            }
                        }
                        // a folio that can't be made viewable is not returned
                        catch(Exception e){DpsLog.e(DpsLogCategory.FOLIO_VIEW,e); ret = null;}
                    }
                    // ignore this case
                    catch (FolioReaderException ignored){}
                    catch (FileNotFoundException e){DpsLog.e(DpsLogCategory.FOLIO_VIEW,e);}
                }
            }
        }

        // Null when extras are missing, the id is unknown, the directory is missing, or the
        // manifest cannot be read or set up.
        return ret;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Fullscreen is applied only when focus returns while the HUD is hidden.
        if (hasFocus && !_hudController.hudIsVisible())
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    protected void onPause()
    {
        // Saving runs on the background executor so the pause does not wait on the database. The
        // folio is captured now because onDestroy clears it from the view model.
        super.onPause();

        // report all modifications to model so we don't lose data
        // get the current folio
        final Folio folio = _viewModel.getCurrentFolio();

        if(folio != null)
        {
            // persist the folio
            _executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEWMODEL, "Persisting folio model for folio view: id = %s", folio.getId());

                    try
                    {
                        // persist folio
                        folio.persist();
                    }
                    catch(SQLException e)
                    {
                        // A failed save is only logged; pausing continues.
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                }
            });
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Teardown runs only when the activity is finishing or being rebuilt for a configuration
        // change, not on other destroys.
        if(this.isFinishing() || this.isChangingConfigurations())
        {
            // The same lock as the completion handler, so cancelling here and clearing there never
            // race on the reference.
            synchronized (_folioParseOperationLock)
            {
                if (_folioParseOperation != null)
                {
                    _folioParseOperation.cancel();
                    _folioParseOperation = null;
                }
            }

            // if the folioviewcontroller is not null (we might have bailed before constructing it)
            if(_folioViewController != null)
            {
                _folioViewController.onDestroy();
                _folioViewController = null;
            }

            // release the cached rendering resources
            _rendererFactory.releaseResources();
            _bitmapFactory.releaseResources(false);

            // clear out currently viewed folio
            _viewModel.setCurrentFolio(null);

            // also clear out the orientation kept in the view model
            _viewModel.setCurrentOrientation(null);

            // unregister back stack handlers if we're not rotating
            if (!_activityNeedsRotation)
            {
                // These handlers were added only when no rotation was pending, so their removal
                // follows the same condition.
                _navigationController.getNewPositionSavedSignal().remove(_backStackSavedHandler);
                _navigationController.getNavigatedBackSignal().remove(_navigatedBackHandler);
            }

            // remove storage changed handler
            _storageUtils.getStorageChangedSignal().remove(_storageChangedHandler);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        // The menu is filled only once the folio view controller exists; before that it stays
        // empty.
        if (_folioViewController != null)
        {
            getMenuInflater().inflate(R.menu.fv, menu);

            // the About item is not shown in this menu
            menu.removeItem(R.id.about_btn);

            // set the back button state
            _backButton = menu.findItem(R.id.back);
            // The back item starts visible only if a previous reading position exists; the signal
            // handlers update it afterwards.
            _backButton.setVisible(_navigationController.canGoToPreviousReadingPosition());
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        //Handle item selections
        switch (item.getItemId())
        {
            // The home button returns to the library rather than finishing this activity.
            case android.R.id.home:
                _navigationController.gotoLibrary();
                break;
            case R.id.about_btn:
            {
                showAboutDialog();
                break;
            }

            case R.id.back:
            {
                _navigationController.goToLastSavedPosition();
                break;
            }
            case R.id.toc_btn:
            {
                toggleToc();
                break;
            }
            default:
            {
                return super.onOptionsItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onNewIntent()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));

        // when we're in SingleTop (etc) launch mode and we're instructed to create another folio,
        // the intent will come into onNewIntent, not onCreate, so we handle this specially
        final Bundle extras = intent.getExtras();

        // first, extract the folio the caller wants displayed
        final Folio folio = getFolioFromExtras(extras);

        // second, extract whether or not them want us to reset the activity
        final boolean resetActivity = extras != null && extras.getBoolean("isResetActivity");

        // Recreates only for a different folio instance, compared by reference, or when a reset is
        // requested explicitly. The same folio, or one that could not be read, leaves the activity
        // as it is.
        if ((folio != null && folio != _viewModel.getCurrentFolio()) || resetActivity)
        {
            // store the new intent so that the recreated activity reads its extras in onCreate
            setIntent(intent);
            recreate();
        }
    }

    /**
     * Toasts and finishes on the UI thread, since the parse handler is not called on it.
     */
    private void postParseError(final Throwable throwable)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                DpsLog.toast(DpsLogCategory.FOLIO_VIEW, getString(R.string.no_supported_folio_orientation));
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%s - onConfigurationChanged()", this.getClass().getSimpleName(), Integer.toHexString(this.hashCode()));
        super.onConfigurationChanged(newConfig);
        if (shouldRecreate()) recreateActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean ret = true;

        // The menu key toggles the table of contents instead of opening the options menu, and is
        // always reported as handled.
        if (keyCode == KeyEvent.KEYCODE_MENU)
        {
            toggleToc();
        }
        else
        {
            ret = super.onKeyDown(keyCode, event);
        }

        return ret;
    }

    private void toggleToc()
    {
        if (_contentView != null)
        {
            if (_contentView.isDrawerOpen(Gravity.LEFT))
            {
                _contentView.closeDrawer(Gravity.LEFT);
            }
            else
            {
                _contentView.openDrawer(Gravity.LEFT);
            }
        }

        // The HUD is hidden whether or not a drawer exists.
        _hudController.hideHud();
    }

    private void showAboutDialog()
    {
        final Folio folio = _viewModel.getCurrentFolio();

        if (folio != null)
        {
            String message = "Folio ID: " + folio.getLocalStorageId() + "\n";
            // Uses the focus index of the saved scroll position to pick the article.
            message += "Article ID: " + ((Article) folio.getArticles().get(folio.getScrollPosition().getFocusIndex())).getLocalStorageId();

            // The dialog is attached to the application's current foreground activity rather than
            // to this one.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(message)
                        .setPositiveButton(R.string.ok_btn, null)
                        .show();
            }
            else
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot show about dialog because the currentActivity is null");
            }
        }
    }

    private boolean isDisplayedFolioOrientationMatchDeviceOrientation()
    {
        Orientation modelOrientation = _viewModel.getCurrentOrientation();
        Orientation deviceOrientation = _deviceUtils.getCurrentOrientation();
        return deviceOrientation == modelOrientation;
    }

    /**
     * Recreate only when the screen is on and unlocked and the device orientation differs from the
     * one the folio was laid out in.
     */
    private boolean shouldRecreate()
    {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        return !isActivityPaused()
                && powerManager.isScreenOn()
                && !isDisplayedFolioOrientationMatchDeviceOrientation();
    }

    /**
     * Posted rather than called directly, so recreate runs after the current lifecycle callback
     * has returned.
     */
    private void recreateActivity()
    {
        // schedule a runnable to recreate the Activity on the UI thread
        _threadUtils.postOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                FolioActivity.this.recreate();
            }
        }, 1, false);
    }

    // a locked screen counts as paused
    private boolean isActivityPaused()
    {
        Context context = MainApplication.getAppContext();
        KeyguardManager keyguardManager = (KeyguardManager)context.getSystemService(context.KEYGUARD_SERVICE);
        // True while the keyguard is showing; shouldRecreate treats that as paused.
        return keyguardManager.inKeyguardRestrictedInputMode();
    }
}
