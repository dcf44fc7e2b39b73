/*
 * Chooses, once at class load, where log warnings and errors go and which type handlers format
 * values. On a device it is the Android log with handlers for Bundle and Intent; elsewhere it is
 * standard output with no handlers. INSTANCE holds that single choice for callers to read.
 * AndroidLogger overrides every method, and the base class supplies the plain-JVM behaviour.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class LogPlatform {
    /**
     * Assigned only in the static block below, so it stays fixed after the class loads.
     */
    public static final LogPlatform INSTANCE;

    public static class AndroidLogger extends LogPlatform {
        /**
         * Looked up by a value's class; only Bundle and Intent values have a handler.
         */
        public static final Map<Class<?>, TypeHandler<?>> HANDLERS;
        static {
            Map<Class<?>, TypeHandler<?>> map = new HashMap();
            map.put(Bundle.class, new BundleHandler());
            map.put(Intent.class, new IntentHandler());
            // The map is unmodifiable because every caller of getHandlers shares the same
            // instance.
            HANDLERS = Collections.unmodifiableMap(map);
        }

        @Override
        public String lineSeparator() {
            // System.lineSeparator only exists from API 19 on, so older devices get "\n".
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? "\n" : System.lineSeparator();
        }

        @Override
        public Map<Class<?>, TypeHandler<?>> getHandlers() {
            return HANDLERS;
        }

        @Override
        public void warn(String message) {
            // Warnings and errors share one fixed tag.
            Log.w("XLog", message);
        }

        @Override
        public void error(String message) {
            Log.e("XLog", message);
        }
    }

    // Uses the Android log when android.os.Build is available, standard output otherwise.
    static {
        LogPlatform logger = null;
        try {
            // This throws on a plain JVM, which leaves logger null and falls back to the base
            // class.
            Class.forName("android.os.Build");
            // An SDK_INT of 0 is not treated as a real device, so output goes to standard output.
            if (Build.VERSION.SDK_INT != 0) {
                logger = new AndroidLogger();
            }
        } catch (ClassNotFoundException e) {
        }
        if (logger == null) {
            logger = new LogPlatform();
        }
        INSTANCE = logger;
    }

    /**
     * The base logger has no type handlers, so callers get an empty map rather than null.
     */
    public Map<Class<?>, TypeHandler<?>> getHandlers() {
        return Collections.emptyMap();
    }

    @SuppressLint({"NewApi"})
    public String lineSeparator() {
        // The base version calls System.lineSeparator with no API check; on Android,
        // AndroidLogger's override does that check.
        return System.lineSeparator();
    }

    public void warn(String message) {
        // Printed as is, with no level prefix, so warnings and errors look alike here.
        System.out.println(message);
    }

    /**
     * Errors go to standard output as well, not standard error.
     */
    public void error(String message) {
        System.out.println(message);
    }
}
