package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Wraps an error that is not a VpnException; it is reported as its cause.
 */
public class TrackableException extends VpnException {

    /**
     * Created by VpnException.cast for any throwable that is not a VpnException.
     */
    public TrackableException(@NonNull Throwable cause) {
        super(cause);
    }
}
