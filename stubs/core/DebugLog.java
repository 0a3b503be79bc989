// Stand-in for the anti-malware library's debug log, writing to the Android log.
package core;

import android.util.Log;

public class DebugLog {
    public static void log(String tag, String message) {
        Log.d(tag, message);
    }
}
