/*
 * Sends each debug or error line to logcat under one tag and also appends it to an in-memory
 * buffer. getDump returns that whole buffer, which UnifiedVpn exposes as getLogDump.
 */
package unified.vpn.sdk;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Writes to android.util.Log and keeps every line for the log dump.
 */
class Logger {

    private static final String TAG = "UnifiedVpn";
    @NonNull
    private final StringBuilder dump = new StringBuilder();

    void debug(@NonNull String message) {
        Log.d(TAG, message);
        append(message);
    }

    void error(@NonNull Throwable e) {
        Log.e(TAG, "error", e);
        append("error: " + e);
    }

    @NonNull
    synchronized String getDump() {
        return dump.toString();
    }

    /**
     * Synchronized together with getDump, so appends and reads made from different threads each
     * see a whole buffer.
     */
    private synchronized void append(@NonNull String line) {
        dump.append(line).append('\n');
    }
}
