/*
 * Callbacks for registering operations and being told when they complete.
 */
package com.ixvevo.android.discover.library.operation;

public interface OperationOwner {

    void registerOperation(Operation<?> operation);

    void operationComplete(Operation<?> operation);

}
