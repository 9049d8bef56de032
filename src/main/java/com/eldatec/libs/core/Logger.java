package com.eldatec.libs.core;

import android.util.Log;

import java.util.IllegalFormatException;
import java.util.Locale;

/**
 * Real static class for logging. Each log is logged through the Log utility class if logging is enabled and will trigger
 * an event on {@link Logger.LogListener} if used.
 * Each log will be taged with the class that did the log trimmed to everything after {@link #BASE_PACKAGE}.
 * <br/><br/>
 * <b>Usage</b>
 * <ol>
 *     <li>Enable it only if needed! {@link #setEnabled(boolean)}</li>
 *     <li>Add logs as needed {@link #log(Object, String, Object...)} {@link #warn(Object, String, Object...)}</li>
 *     <li>For logging events other way than to logcat, you can use {@link #setListener(com.eldatec.libs.core.Logger.LogListener)}</li>
 * </ol>
 * <br/><br/>
 * <b>Example</b>
 * <p>
 *     Say that {@link #BASE_PACKAGE} is <b>"com.eldatec.libs."</b>, the call
 *     <code>
 *         Logger.warn(this, "something is %s", "happening");
 *     </code>
 *     in {@link com.eldatec.libs.core.Encoder} will result on a call to {@link android.util.Log} as:
 *
 *     <code>
 *         Log.w("core:Encoder", "something is happening");
 *     </code>
 * </p>
 *
 */
public class Logger {

    /**
     * Base package specified on this module.
     */
    private static final String BASE_PACKAGE = "com.eldatec.libs.";

    /**
     * Empty listener, used when another listener is not set
     */
    private static final LogListener EMPTY_LISTENER = new LogListener();

    // Current Enable flag
    private static boolean enabled;

    /**
     * Current listener
     */
    private static LogListener listener = EMPTY_LISTENER;


    /**
     * Configure logging on this module.
     * You might want to put it on true for debug builds.
     *
     * @param enable {@code true} if you want this module to send logs.
     */
    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    /**
     * Set the class that will receive events when logs are added
     *
     * @param listener New listener to receive the logs. Put {@code null} for removing.
     */
    public static void setListener(LogListener listener) {
        // A null listener restores the empty listener, so the logging calls never need a null
        // check.
        Logger.listener = listener == null ? EMPTY_LISTENER : listener;
    }

    /**
     * Check if logger is enabled
     *
     * @return {@code true} if logging is enabled.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Log an object's data.
     *
     * @param o Object that is reporting the message. Used to build the tag.
     * @param message Message to transmit within <b>message</b>. Use <b>%</b> for entering more parameters into this string.
     * @param args All the parameters to describe on <b>message</b>.
     */
    public static void log(Object o, String message, Object... args) {
        // When logging is disabled, neither formatting nor the listener run.
        if(enabled) {
            String tag = adjust(o);
            String msg = format(message, args);
            // Written to logcat at verbose level, but reported to the listener as DEBUG.
            Log.v(tag, msg);
            listener.onLogReceived(Log.DEBUG, tag, msg);
        }
    }

    /**
     * Log a warning with an exception's error.
     *
     * @param o Object transmitting the warning
     * @param t Throwable whose message is logged
     */
    public static void warn(Object o, Throwable t) {
        if(enabled) {
            String tag = adjust(o);
            Log.w(tag, t);
            // The listener receives only the throwable's message, which may be null.
            listener.onLogReceived(Log.WARN, tag, t.getMessage());
        }
    }

    public static void warn(Object o, String msg, Throwable t) {
        if(enabled) {
            String tag = adjust(o);
            Log.w(tag, msg, t);
            listener.onLogReceived(Log.WARN, tag, msg + " - " + t.getMessage());
        }
    }

    /**
     * A call such as warn(o, "msg", throwable) resolves to the Throwable overload, not to this
     * varargs one.
     */
    public static void warn(Object o, String msg, Object... args) {
        if(enabled) {
            String tag = adjust(o);

            msg = format(msg, args);

            Log.w(tag, msg);
            listener.onLogReceived(Log.WARN, tag, msg);
        }
    }


    /**
     * Create a short TAG for the given object.
     *
     * @param o The object used as a tag.
     *
     * @return If {@code o} is {@code null} it returns a question mark. Otherwise it returns a short version of the full class name.
     * Once the class name is equal or if not starting by {@link #BASE_PACKAGE}, it returns the simple name. Only if the object is an
     * instance of {@code String} the tag bahaves differently: it's used directly as a TAG.
     */
    private static String adjust(Object o) {
        // Examples: "com.eldatec.libs.core.Logger" becomes "core:Logger". A class outside BASE_PACKAGE
        // gives its simple name. A Class object is tagged as that class, not as Class.
        String result;
        if(o == null) result = "?";
        else if(o instanceof String) result = (String) o;
        else {
            Class<?> clazz = o instanceof Class ? (Class<?>) o : o.getClass();
            String name = clazz.getName();
            if(!name.startsWith(BASE_PACKAGE)) {
                result = clazz.getSimpleName();
            } else {
                int start = BASE_PACKAGE.length();
                int i = name.indexOf('.', start);
                // A class directly under BASE_PACKAGE has no further dot, so "com.eldatec.libs.Foo"
                // becomes "Foo:Foo".
                if(i < 0) i = name.length();
                result = name.substring(start, i) + ':' + clazz.getSimpleName();
            }
        }
        return result;
    }

    /**
     * A tamed version of {@link String#format(String, Object...)} that won't throw an exception if passed arguments are
     * not expected.
     * <p>
     *     {@link String#format(String, Object...)} throws {@link java.util.IllegalFormatException} when an unknown parameter is given
     *     or one of the arguments is not compatible. In that case this method just returns the message unformatted.
     * </p>
     *
     * @param msg Message to report.
     * @param args Arguments passed to {@link String#format(String, Object...)}, with same order and same format.
     *
     * @return    The formatted message. If unknown arguments are found or there's some bad arguments,
     * this function will return the {@code msg} without formating.
     */
    private static String format(String msg, Object...args) {
        try {
            // Locale.US keeps output independent of the device locale, so 1.5 is never printed as
            // "1,5". A message with "%d" and no arguments throws inside format and is returned as
            // given.
            msg = String.format(Locale.US, msg, args);
        } catch (IllegalFormatException e) {}
        return msg;
    }

    /**
     * Listener to all triggered events on {@link Logger}. You can implement this to log everything on a remote server.
     * On each call you'll receive a level as defined on {@link android.util.Log}, a tag and the message.
     */
    public static class LogListener {

        /**
         * Triggered each time a log is added.
         *
         * @param level Level defined on {@link android.util.Log}.
         * @param tag TAG of the log.
         * @param message Message of the log.
         */
        public void onLogReceived(int level, String tag, String message) {}
    }
}
