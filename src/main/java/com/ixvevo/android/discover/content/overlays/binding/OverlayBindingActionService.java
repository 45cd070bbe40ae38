/*
 * Wires the declared bindings of overlay views within an article to one another and turns fired
 * events into scheduled actions. registerOverlay records a view under an "id@articleIndex" key and
 * gives it a fresh owner token. It then walks the view's match and on-event bindings, attaching
 * handlers to the target view's signals, or parking the view in _pendingHookups until the target
 * registers. Handlers check the owner token when they fire, so unregister and reset make old
 * handlers inert by dropping tokens. Activity pause and resume for a FolioActivity gate scheduling
 * through a flag guarded by the scheduler's lock.
 */
package com.ixvevo.android.discover.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.ixvevo.android.discover.MainApplication;
import com.ixvevo.android.discover.content.overlays.IOverlayView;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.foliomodel.BaseOverlayAction;
import com.ixvevo.android.discover.foliomodel.BindableOverlay;
import com.ixvevo.android.discover.foliomodel.IOverlayBinding;
import com.ixvevo.android.discover.foliomodel.MatchOverlayBinding;
import com.ixvevo.android.discover.foliomodel.OnEventOverlayBinding;
import com.ixvevo.android.discover.foliomodel.Overlay;
import com.ixvevo.android.discover.folioview.FolioActivity;
import com.ixvevo.android.discover.model.Article;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.utils.ActivityLifecycleService;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hooks up the bindings of registered overlays (match and on-event bindings) and
 * schedules the resulting binding actions. Bindings whose target overlay is not yet
 * registered are kept pending until that overlay becomes available.
 */
@Singleton
public class OverlayBindingActionService
{
    /**
     * Map key identifying an overlay within one article; both constructors produce equal keys for
     * the same id and article, for example "btn1" in the article with index 3 gives "btn1@3".
     */
    public static class OverlayHashKey
    {
        private final String _key;
        
        public OverlayHashKey(Article article, Overlay overlay)
        {
            _key = makeId(article, overlay.id);
        }
        
        public OverlayHashKey(Article article, String overlayId)
        {
            _key = makeId(article, overlayId);
        }

        /**
         * Hash and equality both come from the composed string, so keys built from an Overlay and
         * from a bare id match each other.
         */
        @Override
        public int hashCode()
        {
            return _key.hashCode();
        }

        @Override
        public boolean equals(Object obj)
        {
            if(obj instanceof OverlayHashKey)
                return _key.equals(((OverlayHashKey)obj)._key);
            
            return false;
        }
        
        public String toString()
        {
            return _key;
        }        
    }
    
    /**
     * Assigned by the application graph inject call in the package-private constructor, which must
     * happen before the lifecycle signals are used there.
     */
    @Inject ActivityLifecycleService _activityLifecycleService;

    
    private Folio _currentFolio; // When the current folio is changed, we need to call reset to clean up
    
    // map of overlay key (overlay id within an article) to overlay view
    private Map<OverlayHashKey,IOverlayView>                    _overlays        = new HashMap<OverlayHashKey,IOverlayView>();
    // map of overlay key to views that need to have hookup scheduled when overlay target becomes available
    private Map<OverlayHashKey,Set<IOverlayView>>               _pendingHookups  = new HashMap<OverlayHashKey,Set<IOverlayView>>();
    // map of overlay key to handler arrays for event/change handlers (used for cleanup on unregister)
    private Map<OverlayHashKey,List<Signal.Handler<IBindableOverlayView.Event>>>          _eventHandlers  = new HashMap<OverlayHashKey,List<Signal.Handler<IBindableOverlayView.Event>>>();
    /**
     * Handler lists are keyed by the target overlay whose signal they were added to, not by the
     * overlay owning the binding; they are only stored and dropped, and detaching from signals
     * happens through removeListeners.
     */
    private Map<OverlayHashKey,List<Signal.Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey,List<Signal.Handler<IBindableOverlayView.PropertyChange>>>();
    // map of overlay key to the token of its current registration; handlers added for an older registration are inert
    private Map<OverlayHashKey,Object>                          _ownerTokens     = new HashMap<OverlayHashKey,Object>();
    
    private boolean _isActivityInForeground = true; // assume true, will change if activity is paused

    /**
     * Its monitor also guards _isActivityInForeground, so the pause handler's flag change and
     * cancelAll cannot interleave with scheduleAction.
     */
    private final OverlayActionTaskScheduler _taskScheduler;

    OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler)
    {
        // Fills _activityLifecycleService; without it the subscriptions below would fail on a null
        // field.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        
        _taskScheduler = taskScheduler;

        // The handler fields are already set here, because instance field initializers run before
        // the rest of this constructor body.
        _activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
        _activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
        _activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
    }
    
    @Inject
    public OverlayBindingActionService(BackgroundExecutor executor)
    {
        this(new OverlayActionTaskScheduler(executor, 10));
    }
    
    public void setCurrentFolio(Folio folio)
    {
        // Compared by identity; passing the same folio again keeps all registrations, while any
        // other value, null included, clears them.
        if(folio != _currentFolio)
        {
            _currentFolio = folio;
            reset();
        }
    }
    
    public void registerOverlay(Article article, Overlay overlay, View overlayView)
    {
        if(overlayView instanceof IOverlayView)
        {
            OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
            // A second register for the same key is ignored, so the existing view keeps its owner
            // token and handlers.
            if(!_overlays.containsKey(hashKey))
            {
                IOverlayView overlayInterface = (IOverlayView)overlayView;
                
                DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
                _overlays.put(hashKey, (IOverlayView)overlayView);
                // The view and its token are stored before hookupListeners, because processBinding
                // reads the token into each handler and resolves null targets to this view; a
                // token added afterwards would leave handlers with null and they would never act.
                _ownerTokens.put(hashKey, new Object());

                // A null targetId makes every binding of this overlay eligible for hookup.
                hookupListeners(article, overlayInterface, null);

                // The view receives this service so it can register its children.
                if(overlayInterface instanceof IBindableOverlayView)
                    ((IBindableOverlayView)overlayInterface).registerChildrenForBinding(this);
            }
            else
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
            }
        }
        else
        {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
        }
    }
    
    public void unregisterOverlay(Article article, Overlay overlay)
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);
        
        OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
        
        IOverlayView overlayView = _overlays.remove(hashKey);
        // Dropping the token first makes every handler owned by this overlay ignore later
        // dispatches, even ones still attached to other overlays' signals.
        _ownerTokens.remove(hashKey);
        // A null view from an unknown key is a no-op here, since removeListeners only acts on
        // IBindableOverlayView instances.
        removeListeners(overlayView);
        _eventHandlers.remove(hashKey);
        _changeHandlers.remove(hashKey);

        if(overlayView  != null && overlayView instanceof IBindableOverlayView)
        {            
            ((IBindableOverlayView)overlayView).unregisterChildrenForBinding(this);
        }        
    }
    
    public void reset()
    {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

        // Queued actions are cancelled before the maps are cleared, so no task from the old state
        // runs afterwards.
        _taskScheduler.cancelAll();

        // clean up existing overlays
        for(IOverlayView overlay : _overlays.values()){
        	// removeAll detaches every handler on the view's own signals, including those added
        	// for other overlays' bindings.
        	removeListeners(overlay);        	
        }
        _overlays.clear();
        // With the tokens gone, any handler still held elsewhere fails isOwnerLive and does
        // nothing.
        _ownerTokens.clear();
        _pendingHookups.clear();
        _eventHandlers.clear();
        _changeHandlers.clear();
    }
    
    public synchronized View getOverlayById(Article article, String targetId)
    {
        OverlayHashKey hashKey = new OverlayHashKey(article, targetId);
        IOverlayView overlay = _overlays.get(hashKey);
        // Returns null both when no overlay is registered under the key and when the registered
        // one is not a View.
        if(overlay instanceof View)
            return (View)overlay;
            
        return null;
    }
    
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type eventType, String overlayId)
    {
        // The id is built with makeId, the same format scheduleAction uses for task ids, so this
        // matches tasks scheduled for that overlay.
        _taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
    }
    
    private void scheduleAction(BaseOverlayAction action, IOverlayView overlay, Article article, 
            Overlay overlayData, OnEventOverlayBinding.Type eventType)
    {
        // Checking the flag and scheduling under the scheduler's lock means a pause cannot slip in
        // between them and leave a task queued after cancelAll.
        synchronized(_taskScheduler){
            if(!_isActivityInForeground)
            {
                DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
            }
            else
            {
            	String overlayId = overlayData.id;
            	
                Runnable r = OverlayActionTasks.createTaskForAction(action, overlay, overlayId, eventType, this);
                
                // A null task from createTaskForAction means nothing is scheduled for this action.
                if(r != null)
                {
                	String taskId = makeId(article, overlayData.id);
                    // The id belongs to the overlay owning the binding, so a new event for
                    // "btn1@3" cancels its earlier outstanding tasks before queueing the new one.
                    _taskScheduler.cancelTasksById(taskId);
                    _taskScheduler.schedule(r, taskId, eventType);
                }
            }
        }
    }
    
    private boolean isOwnerLive(OverlayHashKey ownerKey, Object token)
    {
        // Identity comparison: a handler is live only while its owner's current registration token
        // is the exact object captured when the handler was created; a null captured token never
        // counts.
        return token != null && _ownerTokens.get(ownerKey) == token;
    }

    private void removeListeners(IOverlayView overlayView)
    {
        if(overlayView instanceof IBindableOverlayView)
        {
            IBindableOverlayView bindableOverlay = (IBindableOverlayView)overlayView;
            bindableOverlay.getEventSignal().removeAll();
            bindableOverlay.getPropertyChangeSignal().removeAll();
        }
    }

    /**
     * Keyed by the id of the target whose event signal received the handler.
     */
    private void registerEventHandler(Article article, String overlayId, Signal.Handler<IBindableOverlayView.Event> handler)
    {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);        
        List<Signal.Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(hashKey);
        if(handlers == null)
            _eventHandlers.put(hashKey, handlers = new ArrayList<Signal.Handler<IBindableOverlayView.Event>>());
        
        handlers.add(handler);
    }
    
    private void registerChangeHandler(Article article, Overlay overlay, Signal.Handler<IBindableOverlayView.PropertyChange> handler)
    {
        OverlayHashKey hashKey = new OverlayHashKey(article, overlay);
        List<Signal.Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(hashKey);
        if(handlers == null)
            _changeHandlers.put(hashKey, handlers = new ArrayList<Signal.Handler<IBindableOverlayView.PropertyChange>>());
        
        handlers.add(handler);
    }
    
    /**
     * Stored under the missing target's key; the set holds each waiting view once, and the entry
     * is drained when that target registers.
     */
    private void addPendingHookup(Article article, String targetId, IOverlayView overlay)
    {
        OverlayHashKey hashKey = new OverlayHashKey(article, targetId);
        Set<IOverlayView> pendingHookups = _pendingHookups.get(hashKey);
        if(pendingHookups == null)
            _pendingHookups.put(hashKey, pendingHookups = new HashSet<IOverlayView>());
        
        pendingHookups.add(overlay);
    }
    
    /**
     * With targetId null every binding is processed; with an id, only bindings aimed at that newly
     * registered target are. For example, if A binds to "B" and registers first, A waits under
     * "B@idx"; when B registers, the drain below calls this for A with "B".
     */
    private void hookupListeners(Article article, IOverlayView overlayView, String targetId)
    {
        Overlay overlay       = overlayView.getData();
        String  overlayId     = overlay.id;

        // only bindable overlays have bindings to create listeners for
        if(overlay instanceof BindableOverlay)
        {
            BindableOverlay bindableOverlay = (BindableOverlay)overlay;
            // Null bindings are skipped, so a bindable overlay without bindings only takes part as
            // a target.
            if(bindableOverlay.bindings != null)
            {
                for(IOverlayBinding binding : bindableOverlay.bindings)
                {
                    processBinding(article, binding, overlayView, targetId);
                }
            }
        }
        
        // check if any that were depending on this, should be added now
        {
            // The entry is removed before iterating, so each waiting view is processed once for
            // this target.
            Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, overlayId));
            if(pendingHookups != null)
            {
                for(IOverlayView pendingOverlayView : pendingHookups)
                {
                    hookupListeners(article, pendingOverlayView, overlayId);
                }
            }
        }
    }
    
    private void processBinding(Article article, IOverlayBinding binding, IOverlayView overlayView, final String targetId)
    {
        if(binding instanceof MatchOverlayBinding)
        {
            final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
            // Filters to bindings for the target currently being hooked up, or lets all through on
            // initial registration.
            if(targetId == null || targetId.equals(matchBinding.target))
            {
                // A null target binds the overlay to its own property changes; otherwise the
                // target must already be registered in this article.
                IOverlayView targetView = (matchBinding.target != null) ? _overlays.get(new OverlayHashKey(article, matchBinding.target)) : overlayView;
                if(targetView != null)
                {
                    // If either view is not bindable, the binding is dropped without a pending
                    // entry or a log message.
                    if(targetView instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView)
                    {
                        IBindableOverlayView targetInterface = (IBindableOverlayView)targetView;
                        final IBindableOverlayView hookupView = (IBindableOverlayView)overlayView;
                        final OverlayHashKey ownerKey = new OverlayHashKey(article, overlayView.getData());
                        // The token of the owning overlay is captured now, tying the handler to
                        // this registration of that overlay.
                        final Object ownerToken = _ownerTokens.get(ownerKey);
                        // add event listener
                        Signal.Handler<IBindableOverlayView.PropertyChange> handler = new Signal.Handler<IBindableOverlayView.PropertyChange>() {
                            @Override
                            public void onDispatch(IBindableOverlayView.PropertyChange data)
                            {
                                // Only changes to the bound attribute matter; handleMatch gets
                                // true when the new value equals valueToMatch and false otherwise,
                                // so the view learns about both matching and non-matching changes.
                                if(isOwnerLive(ownerKey, ownerToken) && matchBinding.attributeToMatch.equals(data.name))
                                {
                                    if(matchBinding.valueToMatch != null)
                                    {
                                        hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
                                    }
                                    else
                                    {
                                        DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
                                    }
                                }
                            }};
                        
                        // Recorded under the target's key, matching the signal it is added to
                        // next.
                        registerChangeHandler(article, targetView.getData(), handler);
                        targetInterface.getPropertyChangeSignal().add(handler);
                    }
                }
                else
                {
                    // The target is not registered yet, so this view waits under the target's id
                    // and is hooked up again when that target registers.
                    addPendingHookup(article, matchBinding.target, overlayView);
                }
            }
        }
        else if(binding instanceof OnEventOverlayBinding)
        {
            final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
            if(targetId == null || targetId.equals(eventBinding.target))
            {
                // As with match bindings, a null target means the overlay listens to its own
                // events.
                IOverlayView targetView = (eventBinding.target != null) ? _overlays.get(new OverlayHashKey(article, eventBinding.target)) : overlayView;                
                if(targetView != null)
                {
                    addEventHandler(article, targetView, overlayView, eventBinding);
                }
                else
                {
                    addPendingHookup(article, eventBinding.target, overlayView);
               }                
            }
        }
    }
    
    /**
     * Only the target must be bindable here; the owning view only needs its data to build the
     * task, unlike match bindings, which also require the owner to be bindable.
     */
    private void addEventHandler(final Article article, IOverlayView targetView, final IOverlayView overlayView, final OnEventOverlayBinding eventBinding)
    {
        if(targetView instanceof IBindableOverlayView)
        {
            final IBindableOverlayView targetInterface = (IBindableOverlayView)targetView;
            final OverlayHashKey ownerKey = new OverlayHashKey(article, overlayView.getData());
            final Object ownerToken = _ownerTokens.get(ownerKey);
            Signal.Handler<IBindableOverlayView.Event> handler = new Signal.Handler<IBindableOverlayView.Event>() {
                @Override
                public void onDispatch(IBindableOverlayView.Event event)
                {
                    Overlay overlayData = overlayView.getData();
                    
                    // The event type must equal the binding's type; the action is then scheduled
                    // for the owning overlay, so its id decides which earlier tasks get cancelled.
                    if(eventBinding.type == event.type && isOwnerLive(ownerKey, ownerToken))
                    {
                        scheduleAction(eventBinding.action, overlayView, article, overlayData, event.type);
                    }
                }};
            
            targetInterface.getEventSignal().add(handler);
            registerEventHandler(article, targetView.getData().id, handler);
        }
    }
    
    /**
     * Only a FolioActivity pause affects the service; other activities' lifecycle signals are
     * ignored by all three handlers.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data)
        {
            if(data instanceof FolioActivity)
            {
                // make sure no more tasks get added until we're unpaused, and let's cancel any in progress too
                synchronized(_taskScheduler)
                {
                    _isActivityInForeground = false;
                    // Tasks cancelled here are not restored on resume; only new events schedule
                    // work again.
                    _taskScheduler.cancelAll();
                }
            }
        }
    };

    
    private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data)
        {
            if(data instanceof FolioActivity)
            {
                // empty out any stored references
                reset();
            }
        }
    };

    private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity data)
        {
            if(data instanceof FolioActivity)
            {
                synchronized(_taskScheduler)
                {
                    // Re-enables scheduling only; registrations and handlers were kept through the
                    // pause, so new events start scheduling again.
                    _isActivityInForeground = true;
                }
            }
        }
    };  
    
    /**
     * Shared by OverlayHashKey and by scheduler task ids, for example overlay "btn1" in the
     * article with index 3 gives "btn1@3", so map keys and task ids agree.
     */
    static String makeId(Article article, String overlayId)
    {
        return overlayId + "@" + article.getIndex();
    }
}
