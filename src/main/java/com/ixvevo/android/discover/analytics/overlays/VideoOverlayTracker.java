/*
 * Adds video playback events on top of the generic overlay tracker. A video-start event is sent
 * once per playback session, and a stop re-arms it. Pause and resume events are always forwarded,
 * each with the current playhead.
 */
package com.ixvevo.android.discover.analytics.overlays;

import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.foliomodel.parser.OverlayType;
import com.ixvevo.android.discover.model.Article;

public class VideoOverlayTracker extends OverlayTracker {
	private boolean _shouldSendVideoStart;
	
	/**
	 * The Overlay parameter is named article, but it is passed on as the overlay. The type is
	 * always VIDEO.
	 */
	public VideoOverlayTracker(Overlay article, Article currentArticle) {
		super(article, currentArticle, OverlayType.VIDEO);
		_shouldSendVideoStart = true;
	}
	
	/**
	 * Repeated calls before trackVideoStop are ignored, so only the first duration and playhead of
	 * a session are reported.
	 */
	public void trackVideoStart(int duration, int playhead) {
		if (_shouldSendVideoStart) {
			_shouldSendVideoStart = false;
			_trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, duration, playhead);
		}
	}

	/**
	 * Always sends the stop, even if no start was sent, and re-arms trackVideoStart.
	 */
	public void trackVideoStop(int playhead) {
		_shouldSendVideoStart = true;
		_trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, playhead);
	}
	
	public void trackVideoPause(int playhead) {
		_trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, playhead);
	}
	
	public void trackVideoResume(int playhead) {
		_trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, playhead);
	}
	
}
