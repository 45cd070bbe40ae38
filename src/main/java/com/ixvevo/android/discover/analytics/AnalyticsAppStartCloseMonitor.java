package com.ixvevo.android.discover.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Created once by the injector, so the started list and the startup flag describe the whole app
 * process.
 */
@Singleton
public class AnalyticsAppStartCloseMonitor {
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	
	/**
	 * Stays null until initWithHandler is called; until then the monitor methods do nothing and
	 * getStartedActivitiesList returns null.
	 */
	private Signal.Handler<TrackEvent> _handler = null;
	/**
	 * Holds duplicates if the same activity class is started twice; each stop removes one entry.
	 */
	private List<String> _startedActivities;
	/**
	 * True while the next activity start should report APP_START; set back to true only after an
	 * APP_CLOSE.
	 */
	private boolean _shouldDispatchStartupEvent;
	
	@Inject
	public AnalyticsAppStartCloseMonitor() {
		
	}
	
	/**
	 * One time initialization point for handler.
	 * Any handler passed after the first one is ignored.
	 * @param handler
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		// Later calls, even with a different handler, keep the first handler and do not reset the
		// list or the flag.
		if(_handler == null) {
			_handler = handler;
			_startedActivities = new LinkedList<String>();
			_shouldDispatchStartupEvent = true;
		}
	}
	
	/**
	 * Generates and Dispatches AppStart Event (and AppInstall Event on a fresh install)
	 * when an activity is started and no startup event is pending dispatch
	 * @param event
	 */
	public void monitorActivityStarted(TrackEvent event) {
		if(_handler != null) {
			// Recorded even when no startup event is due, so the stop count stays balanced.
			_startedActivities.add(event.activityClassName);
			if(_shouldDispatchStartupEvent) {
				//Each dispatched event is a separate duplicate of the incoming event.
				event.activity.getCacheDir();

				TrackEvent trackEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
				// APP_START is always dispatched before APP_INSTALL on the first launch.
				_handler.onDispatch(trackEvent);
				if(isFreshInstall()){
					trackEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
					_handler.onDispatch(trackEvent);
					// The flag is written only after APP_INSTALL has been dispatched; apply()
					// writes to disk in the background.
					persistInstalledFlag();
				}
				// Cleared so further activity starts in the same foreground session send no second
				// APP_START.
				_shouldDispatchStartupEvent = false;
			} 
		}
	}
	
	/**
	 * @return A list with the started activities which has not yet been stopped
	 */
	public List<String> getStartedActivitiesList() {
		// Returns the live list itself; changes made by callers affect the close detection.
		return _startedActivities;
	}
	
	private boolean isFreshInstall() {
		return !_sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE)
				.getBoolean("appInstalled", false);
	}
	
	private void persistInstalledFlag() {
		SharedPreferences sharedPreferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("appInstalled", true);
		editor.apply();
	}
	
	/**
	 * Generates and Dispatches AppStop Event whenever all started activities have stopped.
	 * If configuration changes then ignore event.
	 * If there is a started activity(s), dont track AppStop.
	 */
	public void monitorActivityStopped(TrackEvent event) {
		if(_handler != null) {
			// Stops for activities that were never recorded are ignored.
			if(_startedActivities.remove(event.activityClassName)) {
				// A configuration change removes the entry without closing; the recreated activity
				// adds it again and sends no APP_START, because the flag is still false.
				if(!event.isChangingConfigurations) { //if configuration changing app remains in foreground
					if(_startedActivities.size() == 0) {
						TrackEvent trackEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
						_handler.onDispatch(trackEvent);
						_shouldDispatchStartupEvent = true;
					}
				}
			}
		}
	}

	
}
