package unnamed;

import android.util.Log;

/**
 * The SDK's debug log, under one tag.
 */
public class Logger {

    public static void log(String message) {
        Log.d("WzSdk", String.valueOf(message));
    }
}
