/*
 * Root of the library's exceptions, with static helpers. cast wraps foreign throwables, fromReason
 * turns a stop reason into ConnectionCancelledException, and the tracker helpers supply a numeric
 * code and a class-name label.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Base of the library's errors; Serializable, so ExceptionContainer carries it across binder.
 */
public class VpnException extends Exception {

    public VpnException(@NonNull String message) {
        super(message);
    }

    public VpnException(@NonNull Throwable cause) {
        super(cause);
    }

    @NonNull
    public static VpnException cast(@NonNull Throwable e) {
        // A VpnException is returned unchanged. Anything else, for example a RuntimeException from
        // the engine, becomes a TrackableException with it as the cause.
        return e instanceof VpnException ? (VpnException) e : new TrackableException(e);
    }

    @NonNull
    public static VpnException fromReason(@NonNull String reason) {
        return new ConnectionCancelledException(reason);
    }

    public static int trackerErrorCode(@NonNull Throwable e) {
        // VpnTransportException supplies its own code, and every other throwable reports 1.
        return e instanceof VpnTransportException ? ((VpnTransportException) e).getCode() : 1;
    }

    @NonNull
    public static String formatTrackerName(@NonNull Throwable e) {
        return e.getClass().getSimpleName();
    }
}
