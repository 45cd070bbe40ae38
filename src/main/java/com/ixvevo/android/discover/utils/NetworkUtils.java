/*
 * Tracks the device's active network, caching the last NetworkInfo and a connected flag, and
 * dispatches the NetworkInfo on a signal whenever it changes. Monitoring is reference counted:
 * each activity resume calls monitorNetworkState and each pause calls stopMonitoringNetworkState,
 * and the connectivity receiver stays registered while the count is above zero. On the first
 * registration and on each CONNECTIVITY_ACTION broadcast, the active network is read and passed to
 * updateNetworkInfo. That method compares it feature by feature with the cached one, updates the
 * cache, logs it and dispatches it. The count, the cache and the flag are read and written inside
 * synchronized methods.
 */
package com.ixvevo.android.discover.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
    /**
     * False until the first update; isOnline returns this cached value rather than asking the
     * system.
     */
    private boolean _isConnected = false;
    private NetworkInfo _networkInfo = null;
    /**
     * Number of monitorNetworkState calls not yet matched by stopMonitoringNetworkState; it never
     * drops below zero.
     */
    private int _monitorCount = 0;
    /**
     * Ignores the broadcast's extras and reads the active network from the system service on every
     * receive.
     */
    private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            updateNetworkInfo(cm.getActiveNetworkInfo());
        }
    };

    /**
     * Set from the injected manager; updateNetworkInfo fills it if it is still null.
     */
    private ConnectivityManager _connectivityManager;
    /**
     * Listeners get the cached NetworkInfo, which is null when there is no active network.
     */
    private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

    @Inject
    public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
        // Matching resume and pause calls keep the monitor count balanced, so the receiver is only
        // registered while an activity is resumed.
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                monitorNetworkState();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                stopMonitoringNetworkState();
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }
        });
        _networkChangedSignal = signalFactory.createSignal();
        _connectivityManager = connectivityManager;
    }

    /**
     * Declared after the constructor, but like every field initializer it runs before the
     * constructor body, so it is already set when monitoring starts.
     */
    Context _context = MainApplication.getAppContext();

    public synchronized void monitorNetworkState() {
        // On the first registration the current state is read at once, so the cache is filled
        // without waiting for a broadcast.
        if (_monitorCount == 0) {
            _context.registerReceiver(_connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            updateNetworkInfo();
        }
        _monitorCount++;
    }

    public synchronized void stopMonitoringNetworkState() {
        // Unregisters only when the count falls from 1 to 0. For example, two monitor calls give a
        // count of 2; the first stop leaves 1 and the receiver stays registered, and the second
        // stop unregisters it. An extra stop at 0 does nothing.
        if (_monitorCount == 1) {
            _context.unregisterReceiver(_connectivityReceiver);
        }
        if (_monitorCount > 0) {
            --_monitorCount;
        }
    }

    /**
     * Not synchronized itself; it queries the application context's service rather than the
     * injected manager and then takes the lock in the overload.
     */
    public void updateNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        updateNetworkInfo(activeNetwork);
    }

    /**
     * Package-private so the receiver and the public overload share this single path that updates
     * the cache.
     */
    synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo) {
        // Ensures a manager exists for the isMetered field of the log line below.
        if (_connectivityManager == null) {
            _connectivityManager = (ConnectivityManager)_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        boolean signalChange = false;
        // Equality is by network features, not by reference, so a new but equivalent NetworkInfo
        // object does not trigger a dispatch.
        if (!areNetworkInfosEqual(_networkInfo, newNetworkInfo)) {
            _networkInfo = newNetworkInfo;
            // A null NetworkInfo counts as not connected.
            _isConnected = (_networkInfo != null && _networkInfo.isConnected());
            signalChange = true;
        } else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
            // For cases where the NetworkInfo is the same, but isConnected has changed.
            _isConnected = _networkInfo.isConnected();
            // In this branch the cached object is not replaced by newNetworkInfo; only the flag is
            // refreshed.
            signalChange = true;
        }

        // Nothing is logged or dispatched when neither the network nor its connected state
        // changed; a change to no network dispatches null.
        if (signalChange) {
            if (_networkInfo != null) {
                String logString = MoreObjects.toStringHelper(_networkInfo)
                        .add("type", _networkInfo.getTypeName())
                        .add("subtype", _networkInfo.getSubtypeName())
                        .add("extra", _networkInfo.getExtraInfo())
                        .add("state", _networkInfo.getState())
                        .add("detailedState", _networkInfo.getDetailedState())
                        .add("isAvailable", _networkInfo.isAvailable())
                        .add("isFailover", _networkInfo.isFailover())
                        .add("isRoaming", _networkInfo.isRoaming())
                        .add("reason", _networkInfo.getReason())
                        .add("isMetered", ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager))
                        .toString();
                DpsLog.d(DpsLogCategory.UTILS, "Network: %s", logString);
            } else {
                DpsLog.d(DpsLogCategory.UTILS, "Network: none");
            }

            // Called while this instance's lock is held, because the enclosing method is
            // synchronized.
            _networkChangedSignal.dispatch(_networkInfo);
        }
    }

    /**
     * Stays stale while no activity is resumed, because nothing updates the cache then.
     */
    public synchronized boolean isOnline() {
        return _isConnected;
    }

    public synchronized NetworkInfo getNetworkInfo() {
        return _networkInfo;
    }

    /**
     * Listeners are added through the returned signal; dispatches happen only from
     * updateNetworkInfo.
     */
    public Signal<NetworkInfo> getNetworkChangedSignal() {
        return _networkChangedSignal;
    }

    /**
     * Uses the injected manager.
     */
    public boolean isNetworkMetered() {
        // Unlike isOnline, this asks the system each time and reads no cached state.
        return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
    }

    /**
     * Checks if two NetworkInfo objects are feature-wise equivalent.
     * @param first The first network info
     * @param second The second network info
     * @return Whether two NetworkInfo's are equal.
     */
    boolean areNetworkInfosEqual(NetworkInfo first, NetworkInfo second) {
        // The same reference, including both null, counts as equal.
        if (first == second) {
            return true;
        } else if (first == null || second == null) {
            // Exactly one null means one side has a network and the other has none.
            return false;
        } else {
            // isConnected is not compared directly; the primitive values are autoboxed for
            // Objects.equal, which also handles null extra info or reason.
            boolean areNetworkInfosEqual = Objects.equal(first.getType(), second.getType()) &&
                    Objects.equal(first.getSubtype(), second.getSubtype()) &&
                    Objects.equal(first.getState(), second.getState()) &&
                    Objects.equal(first.getDetailedState(), second.getDetailedState()) &&
                    Objects.equal(first.isAvailable(), second.isAvailable()) &&
                    Objects.equal(first.isFailover(), second.isFailover()) &&
                    Objects.equal(first.isRoaming(), second.isRoaming()) &&
                    Objects.equal(first.getExtraInfo(), second.getExtraInfo()) &&
                    Objects.equal(first.getReason(), second.getReason());
            return areNetworkInfosEqual;
        }
    }
}
