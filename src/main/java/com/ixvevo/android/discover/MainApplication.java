/*
 * Application subclass that builds the Dagger object graph at startup and exposes static access to
 * the application, its context and the currently registered activity. onCreate stores the context
 * and the instance before init, because injection during init and constructors that call
 * getApplication depend on them; init then creates the graph, injects static fields and runs the
 * viewer upgrade, all before the base onCreate.
 */
package com.ixvevo.android.discover;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.persistence.UpgradeHelper;
import com.ixvevo.android.discover.utils.Version;

import dagger.ObjectGraph;

import java.util.Arrays;
import java.util.List;

public class MainApplication extends Application {
    public static final Version VIEWER_VERSION = new Version(32, 4, 0);
    public static final Version MINIMUM_PARSEABLE_FORMAT_VERSION = new Version(1, 7);

    private static Activity _currentActivity;
    private static Context _context;

    private static MainApplication _application;

    private ObjectGraph _graph;

    @Override
    public void onCreate() {
        _context = getApplicationContext();
        _application = this;
        init();
        super.onCreate();
    }

    protected void init() {
        // Subclasses can override getModules to supply different modules.
        _graph = ObjectGraph.create(getModules().toArray());

        _graph.injectStatics();

        // Uses the graph just assigned, so this call has to stay after the create call.
        getApplicationGraph().get(UpgradeHelper.class).upgradeViewer();
    }

    protected List<Object> getModules() {
        return Arrays.asList(new Object[] { new ApplicationModule(this) });
    }

    public static Context getAppContext() {
        return _context;
    }

    public static Activity getCurrentActivity() {
        return _currentActivity;
    }

    /**
     * Set only by callers; getCurrentActivity returns null until one has been stored.
     */
    public static void setCurrentActivity(Activity currentActivity) {
        DpsLog.d(DpsLogCategory.ACTIVITY, "MainApplication.setCurrentActivity(): %s", currentActivity);
        MainApplication._currentActivity = currentActivity;
    }
    
    public static MainApplication getApplication() {
    	return _application;
    }    

    public static String getResourceString(int resourceId) {
        return getAppContext().getResources().getString(resourceId);
    }

    public ObjectGraph getApplicationGraph() {
        return _graph;
    }
}
