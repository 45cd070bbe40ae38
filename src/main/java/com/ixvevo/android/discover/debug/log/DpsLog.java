package com.ixvevo.android.discover.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.ixvevo.android.discover.MainApplication;

import java.util.Locale;

/**
 * <p>
 * Provides logging utilities for logging by sub-component.  Allows for the individual
 * enabling or disabling of different types of output.
 * </p>
 */
public final class DpsLog {

    /**
     * <p>
     * Disable construction as this is a utility class.
     * </p>
     */
    private DpsLog() {
    }

    /**
     * Every method except toast requires a non-null category. Nothing is logged or formatted when
     * the category is disabled.
     */
    public static void d(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
        }
    }

    public static void d(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {
        }
    }

    public static void e(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(msg, params), throwable);
        }
    }

    public static void e(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), createFormattedString(msg, params));
        }
    }

    /**
     * This overload logs an empty message alongside the throwable.
     */
    public static void e(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            Log.e(category.getTag(), "", throwable);
        }
    }
    public static void i(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(msg, params), throwable);
        }
    }

    public static void i(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {
            Log.i(category.getTag(), createFormattedString(msg, params));
        }
    }

    public static void v(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
        }
    }

    public static void v(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {

        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(msg, params), throwable);
        }
    }

    public static void w(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), createFormattedString(msg, params));
        }
    }

    public static void w(final DpsLogCategory category, final Throwable throwable) {
        if (category.isEnabled()) {
            Log.w(category.getTag(), throwable);
        }
    }

    public static void wtf(final DpsLogCategory category, final Throwable throwable, final String msg,
            final Object... params) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(msg, params), throwable);
        }
    }

    public static void wtf(final DpsLogCategory category, final String msg, final Object... params) {
        if (category.isEnabled()) {
            Log.wtf(category.getTag(), createFormattedString(msg, params));
        }
    }

    /**
     * Logs a warning and displays a Toast with the same message
     * if the category is non-null and enabled.
     *
     * @param category category for message
     * @param msg message to be displayed
     * @param params parameters for string formatting
     */
    public static void toast(final DpsLogCategory category, final String msg, final Object... params) {
        // A null message still logs a warning with no text, but it shows no Toast. The Toast uses
        // the application context, so callers need no Context of their own. Toast.show must run on
        // a thread with a Looper.
        if (category != null && category.isEnabled()) {
            String output = null;
            if (msg != null) {
                output = createFormattedString(msg, params);
            }
            Log.w(category.getTag(), output);
            if (output != null) {
                Toast.makeText(MainApplication.getAppContext(), output, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Safe way of taking a fixed string and relevant parameters and generating a String
     * with the results of the String.format() function. Protects against exceptions when working
     * with invalid parameters.  Defaults to the US for the locale information.
     *
     * @param msg String with formatting parameters
     * @param params parameters to be formatted
     * @return String with values replaced, or the exception text if formatting failed
     */
    private static String createFormattedString(final String msg, final Object... params) {
        String result;

        // A mismatched argument, such as %d given a String, or a null message, throws here. The
        // exception text is returned instead, so logging never throws.
        try {
            // A fixed US locale keeps numbers the same on every device, e.g. 1.5 rather than
            // "1,5".
            result = String.format(Locale.US, msg, params);
        } catch (Exception e) {
            // Return the exception text so that something is still logged.
            result = e.toString();
        }

        return result;
    }

}
