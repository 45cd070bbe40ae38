/*
 * Tracks live operations in a map keyed by id and guarded by a read/write lock, and hands out ids
 * of the form "Native-" plus a random UUID. One id is kept pending on the background executor: the
 * constructor submits the first task, and each use submits the next. registerOperation uses the
 * pending id only when an operation has none, then stores the operation. operationComplete removes
 * it by id.
 */
package com.ixvevo.android.discover.library.operation;

import com.ixvevo.android.discover.debug.log.DpsLog;
import com.ixvevo.android.discover.debug.log.DpsLogCategory;
import com.ixvevo.android.discover.signal.collection.SignalingHashMap;
import com.ixvevo.android.discover.signal.collection.SignalingMap;
import com.ixvevo.android.discover.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Keeps track of the currently registered {@link com.ixvevo.android.discover.library.operation.Operation}s by id
 * and generates ids for operations registered without one.  Ids are pre-generated on the background executor.
 */
@Singleton
public class OperationManager {

    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();

    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();

    /**
     * Holds the pending id task. It is replaced in generateOperationId, which only
     * registerOperation calls, and only while holding the write lock.
     */
    private FutureTask<String> _uuidRequest = null;

    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception {
            return "Native-"+ UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;

    @Inject
    public OperationManager(BackgroundExecutor executor) {
        _executor = executor;
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    /**
     * The read lock covers only returning the reference; any reads of the returned live map after
     * this call happen outside the lock.
     */
    public SignalingMap<String, Operation<?>> getCurrentOperations() {
        _readLock.lock();
        try {
            return _currentOperations;
        } finally {
            _readLock.unlock();
        }
    }

    void registerOperation(Operation<?> operation) {
        _writeLock.lock();
        try{
            // Only operations without an id get one. If generation is interrupted or fails, the
            // error is logged and an id is generated directly on this thread instead.
            if (operation.getId() == null) {
                try {
                    operation.setId(generateOperationId());
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that the interrupted get() cleared, so code
                    // further up can still see the interruption.
                    Thread.currentThread().interrupt();
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected InterruptionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected ExecutionException when generating Operation ID");
                    operation.setId("Native-" + UUID.randomUUID());
                }
            }
            // Runs for every operation, whether its id was preset or just generated.
            _currentOperations.put(operation.getId(), operation);
        } finally {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation) {
        _writeLock.lock();
        try{
            _currentOperations.remove(operation.getId());
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Blocks until the pending task finishes, then in finally always submits a fresh task, even
     * when get threw. For example, the first call returns the id from the constructor's task, and
     * the second returns the one scheduled by the first call's finally.
     */
    private String generateOperationId() throws InterruptedException, ExecutionException {
        try {
            return _uuidRequest.get();
        } finally {
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }
}
