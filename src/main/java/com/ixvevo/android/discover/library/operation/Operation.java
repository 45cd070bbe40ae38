package com.ixvevo.android.discover.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.ixvevo.android.discover.ViewerExceptionCode;
import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.library.operation.exceptions.OperationException;
import com.ixvevo.android.discover.model.Folio;
import com.ixvevo.android.discover.model.Section;
import com.ixvevo.android.discover.persistence.PostConstruct;
import com.ixvevo.android.discover.signal.Signal;
import com.ixvevo.android.discover.signal.SignalFactory;
import com.ixvevo.android.discover.utils.ModificationKey;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Objects of this class represent an action that needs to occur,
 * either synchronously or asynchronously, in the background. Subclasses
 * override the doWork method. Other methods may be overriden
 * to further customize functionality.
 */
public class Operation<T> implements PostConstruct, Runnable {

    /**
     * Signals that this Operation was suspended at the time of the interrupt and hence could not be cancelled
     */
    public static class SuspensionException extends CancellationException {
        private static final long serialVersionUID = 1L;        
    }

    /**
     * Signals that this Operation was paused at the time of the interrupt and should not stop the Operation
     */
    public static class PausedException extends CancellationException {
        private static final long serialVersionUID = 1L;        
    }

    @Inject
    BackgroundExecutor _executor;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    OperationManager _operationManager;

    protected OperationOwner _owner;

    /**
     * Counted down once per run by triggerCompletion. resume() replaces it so that a restarted
     * operation can complete again.
     */
    private CountDownLatch _latch = new CountDownLatch(1);
    /**
     * Set by start() and run() and cleared by triggerCompletion. Work-done is dispatched only when
     * it flips from true to false.
     */
    protected AtomicBoolean _started = new AtomicBoolean(false);

    private boolean _hasPostConstructed = false;
    
    @DatabaseField(columnName = "id", id = true)
    private String _id = null;

    private Object _stateLock = new Object();
    /**
     * The state is persisted. postConstruct turns a loaded ACTIVE into PAUSED so that resume() can
     * start it again.
     */
    @DatabaseField(columnName = "state")
    private OperationState _state = OperationState.INITIALIZED;

    private Throwable _throwable = null;

    protected T _progress = null;

    @DatabaseField(columnName = "isCancelable")
    protected boolean _isCancelable = false;
    @DatabaseField(columnName = "isPausable")
    protected boolean _isPausable = false;
    @DatabaseField(columnName = "isDeterminate")
    protected boolean _isDeterminate = false;
    /**
     * Defaults to true: a failure removes the operation unless a subclass clears this.
     */
    @DatabaseField(columnName = "isFailureTerminal")
    protected boolean _isFailureTerminal = true;
    protected ModificationKey _key = null;

    protected final Object _idLock = new Object();
    protected final Object _throwableLock = new Object();
    protected final Object _progressLock = new Object();
    protected final Object _isFailureTerminalLock = new Object();

    @DatabaseField(columnName = "isStateChanging")
    private boolean _isStateChanging;
    private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
    private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
    private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
    private SignalFactory.SignalImpl<Operation<T>> _removedSignal;

    public Operation() {
    }

    protected Operation(boolean isStateChanging) {
        _isStateChanging = isStateChanging;
    }

    /**
     * Loads a persisted Operation by its id, searching the tables that match the owner's type.
     * 
     * @return The Operation, or null if none was found
     */
	public static Operation<?> getOperationById(OperationOwner owner, String operationId) throws SQLException{		
		Operation<?> operation;
		
		// Tables are searched in a fixed order and the first hit wins, so an id must be unique
		// across them. Owners of any other type get null without a log.
		if (owner instanceof Folio){
			operation = FolioDownload.getDao().queryForId(operationId);
			if (operation != null){ return operation; }
			
			operation = FolioUpdate.getDao().queryForId(operationId);
			if (operation != null){ return operation; }
			
			operation = FolioArchive.getDao().queryForId(operationId);
			if (operation != null){ return operation; }
			
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", operationId);
		} else if (owner instanceof Section){
			operation = SectionDownload.getDao().queryForId( operationId );
			if (operation != null){ return operation; }
			
			operation = SectionUpdate.getDao().queryForId( operationId);
			if (operation != null){ return operation; }
			
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", operationId);
		}
		
		return null;
	}    

    /** 
     * NOTE: If you do any custom initialization of child classes for postConstruct, 
     * they should always call super.postConstruct()!!
     */
    @Override
    public void postConstruct() {
        _hasPostConstructed = true;
        
        // If this operation was loaded while still active, set the state to paused
        if (isActive()){
        	_state = OperationState.PAUSED;
        }
        // Signals exist only from here on. Until then the signal getters return null, and setState
        // and updateProgress skip dispatch.
        _workDoneSignal = _signalFactory.createSignal();
        _removedSignal = _signalFactory.createSignal();
        _progressSignal = _signalFactory.createSignal();
        _stateChangeSignal = _signalFactory.createSignal();

        _operationManager.registerOperation(this);       
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    public void setOwner(OperationOwner owner){
    	// A null owner is ignored, leaving any earlier owner in place. triggerCompletion needs an
    	// owner whenever it removes the operation.
    	if (owner != null){
    		_owner = owner;
    		_owner.registerOperation(this);
    	}
    }
    
    /**
     * Starts the Operation asynchronously in a BackgroundThread with the passed in Executor. Can only be called once.
     * 
     * @param executor
     * @throws DoubleStartException if this method has been called more than once
     */
    public void start(Executor executor) throws DoubleStartException {
        // getAndSet lets only the first caller through, even when two threads race.
        if (_started.getAndSet(true)) {
            throw new DoubleStartException("An Operation can't be started more than once");
        }

        executor.execute(this);
    }

    /***
     * Executes the operation on the current thread, updating its state and triggering completion
     */
    @Override
    public void run() {
        Thread currentThread = Thread.currentThread();
        String oldThreadName = currentThread.getName();
        // The thread is renamed for logs and restored before returning.
        currentThread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(hashCode()));
        // Also set here, so that triggerCompletion dispatches work-done when run() is called
        // directly without start().
        _started.set(true);
        try {

            // This fails when the state changed before running. PAUSED waits, CANCELLED or
            // SUSPENDED throws, and ACTIVE set by resume() passes straight through.
            if (!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE)) {
                checkForInterruption();
            }

            doWork();

            // This fails if a pause, cancel or suspend arrived during doWork. After a pause and
            // resume, the state is ACTIVE again and the second compare completes it.
            if (!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED)) {
                // This will probably throw an exception. If not, it will still maintain the desired behavior.
                checkForInterruption();
                // This should never happen, but on the off-chance that it does, make sure a good state gets set.
                compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
            }
        } catch (SuspensionException e) {
            // This handler must precede the CancellationException one, because SuspensionException
            // extends it.
            setState(OperationState.SUSPENDED);
        } catch (CancellationException e) {
            // PausedException also lands here, since it extends CancellationException.
            setState(OperationState.CANCELLED);
        } catch (Throwable e) {
            // Any other error fails the operation.
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
            synchronized (_throwableLock) {
                _throwable = e;
            }
            setState(OperationState.FAILED);
            		
            // Non-terminal failures skip cleanUp here and skip the owner's operationComplete in
            // triggerCompletion.
            if( isFailureTerminal()) {
            	cleanUp();
            }     
        }

        try {
            // Runs on every exit path, including cancel, suspend and failure.
            triggerCompletion(false);
        } catch (OperationException e) {
            DpsLog.e(DpsLogCategory.OPERATIONS, e);
            // Don't allow this to propagate any further.
        }

        currentThread.setName(oldThreadName);
    }

    /**
     * Handles state cleanup, completion tasks, etc.
     * 
     * @throws OperationException
     */
    protected void triggerCompletion(boolean forced) throws OperationException {
        // Only the first completion per start dispatches work-done. Later calls, such as the
        // forced one from suspend(), go straight to the removal check.
        if (_started.getAndSet(false)) {
            // A latch at zero while _started was still true means the same run is completing a
            // second time.
            if (_latch.getCount() == 0) {
                throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
            } else {
                _latch.countDown();               
                
				_workDoneSignal.dispatch( this );
            }
        }        
        
        // Removal happens when forced, on any end but FAILED, or on a terminal failure. _owner
        // must be set by then.
        if( forced || getState() != OperationState.FAILED || isFailureTerminal() ) {
	        _owner.operationComplete( this );
	        _operationManager.operationComplete( this );
	        _removedSignal.dispatch( this );
        }
    }

    /**
     * The main method of this class. Executes the actual Operation.
     */
    protected void doWork() throws Throwable {

    }

    /**
     * Checks to see if it is safe to continue work or a pause has been requested for this Operation.
     * This method can only be called by the scheduling thread. Will only throw an exception if the
     * operation was cancelled or suspended as opposed to paused in the case where throwIfPaused is set
     * to true.
     * 
     * @param throwIfPaused - Paused operations will just enter a wait state in the case where this is false
     * @throws CancellationException
     * @throws InterruptedException
     */
    protected synchronized void checkForInterruption(boolean throwIfPaused) throws InterruptedException {
        // This method is synchronized on this, so waitForResume can call wait(). Only PAUSED,
        // CANCELLED and SUSPENDED stop the work.
        if (wasInterrupted()) {
            if (isPaused()) {
                try {
                    if (throwIfPaused) {
                        throw new PausedException();
                    } else {
                        waitForResume();
                    }
                } catch (InterruptedException e) {
                    // An interrupt from waitForResume is mapped to the state that caused it. Any
                    // other interrupt is rethrown unchanged.
                    if (isCancelled()) {
                        cleanUp();
                        throw new CancellationException();
                    } else if (isSuspended()) {
                        throw new SuspensionException();
                    } else {
                        throw e;
                    }
                }
            } else {                
                // cleanUp runs on the worker thread before the exception unwinds doWork.
                if (isCancelled()) {
                    cleanUp();
                    throw new CancellationException();
                } else {
                    throw new SuspensionException();
                } 
            }
        }
    }

    /**
     * Convenience method to leave throwIfPaused false by default
     * 
     * @throws InterruptedException
     */
    protected void checkForInterruption() throws InterruptedException {
        checkForInterruption(false);
    }

    /**
     * Checks to see if the operation has been interrupted. Does minimal state checking.
     * 
     * @return
     */
    protected boolean wasInterrupted() {
        synchronized (_stateLock) {
            return (_state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED);
        }
    }

    /**
     * The Operation will block and wait for a notification letting it start again
     * 
     * @throws InterruptedException
     */
    protected void waitForResume() throws InterruptedException {
        // The loop guards against spurious wakeups. resume() ends it by setting ACTIVE; cancel or
        // suspend ends it by throwing below. The caller must hold this object's monitor, or wait()
        // throws IllegalMonitorStateException.
        while (getState() == OperationState.PAUSED) {
            wait();
            synchronized (_stateLock) {
                if (_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED) {
                    // We hit this if we're paused and someone cancels us.
                    throw new InterruptedException("Operation was halted via cancel or suspend");
                }
            }
        }
    }

    /**
     * Called in order to update progress and the progress listener(s)
     * 
     * @param progress
     */
    protected void updateProgress(T progress) {
        // Listeners run while _progressLock is held.
        synchronized (_progressLock) {
            setProgress(progress);
            if (_progressSignal != null) {
                _progressSignal.dispatch(this);
            }
        }
    }

    /**
     * Don't use this unless absolutely necessary. Doesn't notify the listeners
     * 
     * @param progress
     */
    protected void setProgress(T progress) {
        synchronized (_progressLock) {
            _progress = progress;
        }
    }

    /**
     * The default implementation does nothing. If there is any housekeeping to do, do it in this method.
     */
    protected void cleanUp() {

    }

    /***
     * Simple atomic method to ensure that the state matches what was expected before setting it
     * 
     * @param expectedState
     * @param nextState
     * @return
     */
    public boolean compareAndSetState(OperationState expectedState, OperationState nextState) {
        // setState re-enters _stateLock, which is reentrant, so the check and the set happen as
        // one step.
        synchronized (_stateLock) {
            boolean result = false;
            if (_state.equals(expectedState)) {
                setState(nextState);
                result = true;
            }

            return result;
        }
    }

    /**
     * Call to pause the Operation at its current state. Can only pause if the Operation is active or not yet started.
     * 
     * @return Returns true if the pause was successful (Operations already in a paused state will return true)
     */
    public boolean pause() {

        boolean pauseSuccess = false;
        
        synchronized (_stateLock) {
            // An operation that is already paused returns true, so repeated pauses give the same
            // answer.
            if (_state.equals(OperationState.PAUSED)) {
                pauseSuccess = true;
            } else {
                if (_isPausable
                    && (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED))) {
                    // A running worker notices the pause at its next checkForInterruption.
                    setState(OperationState.PAUSED);
                    pauseSuccess = true;
                } else {
                    // The item is either not pausable or is not active.
                    pauseSuccess = false;
                }
            }
        }

        return pauseSuccess;
    }

    /**
     * Call to resume a paused Operation. No logic is implemented if the resume fails.
     * 
     * @return
     */
    public boolean resume() {
        boolean resume = false;
        // Locks are taken as this, then _stateLock, the same order checkForInterruption uses.
        // notifyAll needs this monitor.
        synchronized (this) { // Make sure we don't interfere with suspending/pausing logic.
        	synchronized (_stateLock) {	// We shouldn't touch the state unless we're actually paused    		
	            if (_state.equals(OperationState.PAUSED)) {
	            	setState( OperationState.ACTIVE );
	                notifyAll();
	                resume = true;
	            }
	        }
        }

        // An operation that never started, such as one paused before start or loaded as PAUSED, is
        // started here. Its state is ACTIVE, so run()'s INITIALIZED compare fails and
        // checkForInterruption lets it through.
        if (!_started.get()) {
            try {
                // This state might have changed, in case we resumed before the Operation could start
                setState(OperationState.ACTIVE);
               
                _throwable = null;
                // A fresh latch lets this run count down again.
                _latch = new CountDownLatch(1);
                start(_executor);
                
                resume = true;
            } catch (DoubleStartException e) {
                DpsLog.w(DpsLogCategory.OPERATIONS, e,
                    "Tried to start this operation [%s], but it was already started.", this);
            }
        }

        return resume;
    }

    /**
     * Call to cancel the Operation. Will request the cancellation if it is cancelable. If the Operation hasn't yet started
     * or has failed, it will simply complete out the operation as if it had not yet run.
     * 
     * @return Was the cancel successful or not
     */
    public boolean cancel() {
        // Returns true for any cancelable operation, even one already cancelled or done.
        boolean cancel = true;
        if (_isCancelable) {
            boolean wasFailed = false;
            boolean wasCancelled = false;
            synchronized (_stateLock) {
                wasFailed = (_state == OperationState.FAILED);
                wasCancelled = (_state == OperationState.CANCELLED);
                setState(OperationState.CANCELLED);
            }

            // A running worker is woken and throws at its next check. A second cancel only wakes,
            // so it never forces a second completion.
            if ((_started.get() && !wasFailed) || wasCancelled) {
                synchronized (this) {
                    // Wake the worker thread if it is waiting while paused
                    notifyAll();
                }
            } else {
                // If we either never started or failed, just go ahead and nuke the operation.
                cleanUp();
                try {
                    // Forced, so even a failed non-terminal operation is removed. This runs on the
                    // caller's thread.
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        } else {
            cancel = false;
        }

        return cancel;
    }

    public boolean suspend() {		
        // Unlike pause(), this ignores _isPausable and the current state, even a finished one. It
        // always returns true.
        setState(OperationState.SUSPENDED);
        synchronized (this) {
            notifyAll();
        }
        // Force completion on the executor regardless of the current work.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    triggerCompletion(true);
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e);
                }
            }
        });
        return true;
    }

    /**
     * Get the ID of the Operation
     * 
     * @return
     */
    public String getId() {
        synchronized (_idLock) {
            return _id;
        }
    }

    /**
     * Set the ID of the Operation
     * 
     * @param id
     */
    public void setId(String id) {
        synchronized (_idLock) {
            _id = id;
        }
    }

    /**
     * Get the element associated with this operation
     * 
     * @return
     */
    public OperationOwner getOwner() {
        return _owner;
    }

    /**
     * Get the current state of the Operation
     */
    public OperationState getState() {
        synchronized (_stateLock) {
             return _state;
        }
    }

    /**
     * Set the current state of the Operation. If the state is different from the current state, the operation state is set and listeners are notified.
     * @param state
     * 
     * @return The previous state to what we just set to
     */
    protected OperationState setState(OperationState state) {
        synchronized (_stateLock) {
        	OperationState prevState = _state;
        	// Listeners hear only real changes, and they run while _stateLock is held.
        	if (!_state.equals(state)){
        		_state = state;     
	        	if (_stateChangeSignal != null) {
	    	       _stateChangeSignal.dispatch(this);
	    	    }
        	}
        	return prevState;
        }
    }
    
    /**
     * Whether or not the Operation is currently active
     * 
     * @return
     */
    public boolean isActive() {
        return getState() == OperationState.ACTIVE;
    }

    /**
     * Whether or not the Operation is currently cancelled
     * 
     * @return
     */
    public boolean isCancelled() {
        return getState() == OperationState.CANCELLED;
    }

    /**
     * Whether the Operation is currently paused
     * 
     * @return
     */
    public boolean isPaused() {
        return getState() == OperationState.PAUSED;
    }

    /**
     * Whether the Operation is currently suspended. Suspended Operations have effectively ended, and their
     * executing thread has been released.
     * 
     * @return if the Operation was Suspended
     */
    public boolean isSuspended() {
        return getState() == OperationState.SUSPENDED;
    }

    /**
     * Whether or not the Operation is done (either successfully or in failure)
     * 
     * @return
     */
    public boolean isDone() {
        // This relies on declaration order: COMPLETED and every state declared after it count as
        // done.
        return getState().compareTo(OperationState.COMPLETED) >= 0;
    }

    /**
     * Whether or not the Operation can be cancelled
     * 
     * @return
     */
    public boolean isCancelable() {
        return _isCancelable;
    }

    /**
     * Whether or not the Operation can be paused
     * 
     * @return
     */
    public boolean isPausable() {
        return _isPausable;
    }

    /**
     * Whether or not the Operation makes reports on its progress or not
     * 
     * @return
     */
    public boolean isDeterminate() {
        return _isDeterminate;
    }

    /**
     * If this operation fails, should it be removed rather than kept for another attempt
     * 
     * @return
     */
	public boolean isFailureTerminal() {
		synchronized(_isFailureTerminalLock) { 
            return _isFailureTerminal; 
        } 
	}

    /**
     * Get the progress of the Operation
     * 
     * @return
     */
    public T getProgress() {
        synchronized (_progressLock) {
            return _progress;
        }
    }

    /**
     * Get the Throwable associated with this Operation's failure state
     * @return
     */
    public Throwable getThrowable() {
        synchronized (_throwableLock) {
            return _throwable;
        }
    }

    /**
     * If this operation causes the state to change on the folio.
     * 
     * @return
     */
    public boolean isStateChanging() {
        return _isStateChanging;
    }
    
    /**
     * Returns a Signal object which dispatches upon the operation finishing work, either successfully or unsuccessfully
     * 
     * @return The Signal
     */
    public Signal<Operation<T>> getWorkDoneSignal() {
        // This and the other signal getters return null until postConstruct has run.
        return _workDoneSignal;
    }

    /**
     * Returns a Signal object which dispatches each time the state of the operation changes.
     * 
     * @return The Signal
     */
    public Signal<Operation<T>> getStateChangeSignal() {
        return _stateChangeSignal;
    }

    /**
     * Returns a Signal object which dispatches upon the operation being removed. This is not dispatched when the
     * operation failed and is not failure terminal, unless completion was forced. This is a separate signal from
     * work done because removal doesn't happen on every completion.
     * @return
     */
    public Signal<Operation<T>> getRemovedSignal() {
        return _removedSignal;
    }

    /**
     * Returns a Signal object which dispatches each time progress is updated on the operation.
     * 
     * @return The Signal
     */
    public Signal<Operation<T>> getProgressSignal() {
        return _progressSignal;
    }
    
    public void provideKey(ModificationKey key) {
        _key = key;
    }

    /**
     * Inner Exception class to denote a failure to start
     * 
     */
    public static class DoubleStartException extends Exception {
        private static final long serialVersionUID = 8758051277016709586L;

        public DoubleStartException(String message) {
            super(message);
        }
    }

}
