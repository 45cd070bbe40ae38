/*
 * Unchecked exception that carries only a detail message, so callers need not declare it.
 */
package com.ixvevo.android.discover.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {
    private static final long serialVersionUID = -2198043386254966905L;
    
    public CalledFromWrongThreadException(String detailMessage){
        super(detailMessage);
    }
}
