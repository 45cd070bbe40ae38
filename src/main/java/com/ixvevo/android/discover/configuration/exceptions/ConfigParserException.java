/*
 * A checked exception that wraps the cause of a configuration parsing failure.
 */
package com.ixvevo.android.discover.configuration.exceptions;

public class ConfigParserException extends Exception {
    private static final long serialVersionUID = 1L;

    public ConfigParserException(Throwable t) {
        super(t);
    }
}
