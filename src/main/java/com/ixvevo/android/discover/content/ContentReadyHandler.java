/*
 * Tracks whether every content in a group has reached at least a required ready state, and tells a
 * listener to show or hide the group under a key. The handler registers itself with each content's
 * lifecycle delegate. It receives ready-state changes through onDispatch, which it always
 * processes on the main thread. Each content is kept in either the ready set or the pending set.
 * updateContentShown fires onShowContent once when pending becomes empty and onHideContent once
 * when it stops being empty. setEnabled(false) unregisters from all contents and drops the
 * tracking, and re-enabling rebuilds it from the current states.
 */
package com.ixvevo.android.discover.content;

import com.ixvevo.android.discover.content.delegates.IContentLifecycle;
import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ContentReadyHandler implements Signal.Handler<IContent> {

    private final Object _key;
    private final ThreadUtils _threadUtils;
    private final List<IContent> _contentList;
    private final ContentReadyListener _listener;
    private final IContentLifecycle.ReadyState _readyState;
    /**
     * Ready states are compared by enum ordinal, so the order in which ReadyState is declared sets
     * what "at least ready" means.
     */
    private final int _readyStateOrdinal;

    private final Set<IContent> _pendingContent = new HashSet<IContent>();
    private final Set<IContent> _readyContent = new HashSet<IContent>();
    private boolean _enabled = true;
    /**
     * Remembers the last state reported to the listener, so show and hide are each fired only on a
     * change rather than on every dispatch.
     */
    private boolean _contentShown = false;

    public interface ContentReadyListener {
        void onShowContent(Object key);
        void onHideContent(Object key);
    }

    public ContentReadyHandler(Object key, List<IContent> contentList, ContentReadyListener listener, IContentLifecycle.ReadyState readyState, ThreadUtils threadUtils) {
        _threadUtils = threadUtils;
        _key = key;
        _listener = listener;
        _contentList = contentList;
        _readyState = readyState;
        _readyStateOrdinal = readyState.ordinal();
        // Example: with three contents where two already meet the threshold, ready holds 2 and
        // pending holds 1, so nothing is shown until the third reports a high enough state.
        for(IContent c : contentList) {
            if(c.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                _readyContent.add(c);
            } else {
                _pendingContent.add(c);
            }
            c.getLifecycleDelegate().addReadyToDisplayHandler(this);
        }
        // An empty content list leaves pending empty, so onShowContent fires from inside the
        // constructor, before the caller holds a reference to this handler.
        updateContentShown();
    }

    public void setEnabled(boolean enabled) {
        if(_enabled != enabled) {
            this._enabled = enabled;
            for(IContent c : _contentList) {
                if(_enabled) {
                    if(c.getLifecycleDelegate().getReadyState().ordinal() >= _readyStateOrdinal) {
                        _readyContent.add(c);
                        _pendingContent.remove(c);
                    } else {
                        _pendingContent.add(c);
                        _readyContent.remove(c);
                    }
                    c.getLifecycleDelegate().addReadyToDisplayHandler(ContentReadyHandler.this);
                } else {
                    c.getLifecycleDelegate().removeReadyToDisplayHandler(ContentReadyHandler.this);
                    // Both sets are cleared but _contentShown is kept, so if content is still
                    // pending when the handler is re-enabled, updateContentShown sends
                    // onHideContent.
                    _pendingContent.clear();
                    _readyContent.clear();
                }
            }
            // No update runs while the handler is disabled, so the listener hears nothing until it
            // is enabled again.
            if(_enabled) {
                updateContentShown();
            }
        }
    }

    @Override
    public void onDispatch(final IContent data) {
        // Calls from other threads are re-posted to the UI thread, so the sets are only changed
        // there; _enabled is checked when the posted call runs, not when the signal arrives.
        if(!_threadUtils.isMainThread()) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onDispatch(data);
                }
            });
        } else if(_enabled) {
            IContentLifecycle.ReadyState readyState = data.getLifecycleDelegate().getReadyState();
            // A content that falls back below the threshold moves from ready to pending again,
            // which can hide a group that was already shown.
            if(readyState.ordinal() >= _readyStateOrdinal) {
                _readyContent.add(data);
                _pendingContent.remove(data);
            } else {
                _pendingContent.add(data);
                _readyContent.remove(data);
            }

            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "ContentReadyHandler.onDispatch(key=%s) readyState=%s/%s, pendingCount=%d, readyCount=%d, %s %s", _key, readyState, _readyState, _pendingContent.size(), _readyContent.size(), data.getClass().getSimpleName(), data instanceof IOverlayView ? ((IOverlayView)data).getData().id : null);

            updateContentShown();
        }
    }

    private void updateContentShown() {
        // Show and hide depend only on the pending set; the ready set is used only for the count
        // in the log.
        if(_pendingContent.isEmpty()) {
            if(!_contentShown) {
                _contentShown = true;
                _listener.onShowContent(_key);
            }
        } else if(_contentShown) {
            _contentShown = false;
            _listener.onHideContent(_key);
        }
    }
}
