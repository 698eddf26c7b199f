/*
 * Thin static wrapper over Android's debug log; the private constructor prevents instances.
 */
package logging;

import android.util.Log;

/**
 * Debug log used by the service and the crash handler. The callers pass no format arguments.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg, Object... args) {
        // Ignores args and passes msg through String.valueOf, so a null message is logged as the
        // text null.
        Log.d(tag, String.valueOf(msg));
    }
}
