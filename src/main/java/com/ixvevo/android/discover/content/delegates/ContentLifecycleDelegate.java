/*
 * Tracks where a piece of content sits relative to the visible window, whether it has focus, how
 * ready it is to display, and which callers are hiding it. The window callbacks set the state and
 * location, and those that carry a priority rebuild the LoadPriority from the content type, state
 * and sub-priority. setReadyState dispatches the ready-to-display signal to the registered
 * handlers when the ready state changes. The blocker set hides the content's view on the first
 * blocker and shows it again when the last one leaves, dispatching the new visibility each time.
 * onExitFar drops the load priority and every ready-to-display handler.
 */
package com.ixvevo.android.discover.content.delegates;

import android.view.View;

import com.ixvevo.android.discover.content.IContent;
import com.ixvevo.android.discover.content.LoadPriority;
import com.ixvevo.android.discover.folioview.controller.WindowLocation;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;

import java.util.HashSet;
import java.util.Set;

public class ContentLifecycleDelegate implements IContentLifecycle{



    /**********************************************
     *
     * Members
     *
     **********************************************/

    // view lifecycle members

    protected LifecycleState _state = LifecycleState.OUTSIDE;
    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * Objects currently hiding the view; equal blockers count once, so adding the same blocker
     * twice needs only one removal to make the view visible again.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;

    protected LoadPriority _loadPriority;

    protected final IContent _content;
    protected final LoadPriority.ContentType _contentType;

    // signal members

    private final SignalFactory.SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers given to the signal, so each handler is added to it at most once and is
     * removed from it only if it was added here; cleared together with the signal in onExitFar.
     */
    private final Set<Signal.Handler<IContent>> _readyToDisplayHandlers;

    private final SignalFactory.SignalImpl<Integer> _changingVisibilitySignal;



    /**********************************************
     *
     * Lifecycle
     *
     **********************************************/

    public ContentLifecycleDelegate(IContent content, LoadPriority.ContentType contentType, SignalFactory signalFactory){

        // set content
        _content = content;
        _contentType = contentType;

        // create ready to display signal
        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Signal.Handler<IContent>>();

        // create changing visibility signal
        _changingVisibilitySignal = signalFactory.createSignal();
    }



    /**********************************************
     *
     * Lifecycle state changes
     *
     **********************************************/

    @Override
    public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int priority, WindowLocation location) {
        _state = LifecycleState.FAR;
        _location = location;

        updateLoadPriority(priority);
    }

    @Override
    public void onNear(int priority, WindowLocation location) {
        _state = LifecycleState.NEAR;
        _location = location;

        updateLoadPriority(priority);
    }

    @Override
    public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;

        // In view always uses sub-priority 0, so content that was NEAR with priority 3 becomes
        // IN_VIEW with 0.
        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;

        // remove all ready to display handlers
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }



    /**********************************************
     *
     * Signal related methods
     *
     **********************************************/

    @Override
    public synchronized LifecycleState getLifecycleState(){
        return _state;
    }

    public synchronized WindowLocation getWindowLocation(){
        return _location;
    }

    @Override
    public synchronized boolean isFocused(){
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState readyState){
        synchronized(this){

            // return if ready state is the same
            if(_readyState == readyState)
                return;

            // set ready state and dispatch ready to display signal if different
            _readyState = readyState;

            // dispatch ready to display signal
            _readyToDisplaySignal.dispatch(_content);
        }
    }

    public synchronized LoadPriority getLoadPriority(){
        return _loadPriority;
    }

    @Override
    public void addReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if(_readyToDisplayHandlers.add(handler))
            _readyToDisplaySignal.add(handler);
    }

    @Override
    public void removeReadyToDisplayHandler(Signal.Handler<IContent> handler) {
        if(_readyToDisplayHandlers.remove(handler))
            _readyToDisplaySignal.remove(handler);
    }

    @Override
    public ReadyState getReadyState(){
        synchronized(this){
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {

        // Hides the view only on the empty-to-one step: with blockers A then B, adding A hides and
        // returns true, and adding B returns false and changes nothing.
        if(_visibilityBlockers.add(blocker) && _visibilityBlockers.size()==1) {
            setContentVisibility(blocker, View.INVISIBLE);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        // Shows the view only when the last blocker leaves; removing an unknown blocker, or one of
        // several, returns false and leaves the view hidden.
        if(_visibilityBlockers.remove(blocker) && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sets the view's visibility first, then passes the same View constant (VISIBLE or INVISIBLE)
     * to the changing-visibility listeners.
     */
    protected void setContentVisibility(Object blocker, int visibility){
        _content.getView().setVisibility(visibility);

        // dispatch changing visibility signal
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal(){
        return _changingVisibilitySignal;
    }



    /**********************************************
     *
     * Protected
     *
     **********************************************/

    protected void updateLoadPriority(int subPriority){
        // Builds a new LoadPriority only when one of its three parts differs, so two calls of
        // onNear(2, ...) in a row keep the same instance.
        if(_loadPriority==null || _loadPriority.getContentType()!=_contentType || _loadPriority.getLifecycleState()!=_state || _loadPriority.getSubPriority()!=subPriority)
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
    }
}
