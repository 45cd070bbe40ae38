/*
 * The seven states an operation's lifecycle can be reported in.
 */
package com.ixvevo.android.discover.library.operation;

public enum OperationState {
    INITIALIZED,

    PAUSED,

    ACTIVE,

    COMPLETED,

    FAILED,

    CANCELLED,

    SUSPENDED
}
