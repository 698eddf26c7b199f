package logging;

import android.util.Log;

/**
 * Debug log used by the service and the crash handler (also imported as n1.Logger in the older
 * files). Extra arguments are formatted into the message.
 */
public final class Logger {

    private Logger() {
    }

    public static void log(String tag, String msg, Object... args) {
        Log.d(tag, args.length == 0 || msg == null ? String.valueOf(msg) : String.format(msg, args));
    }
}
