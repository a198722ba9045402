package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The network holds traffic behind a captive portal.
 */
public class CaptivePortalException extends VpnException {

    /**
     * The message becomes the exception message; no cause is attached.
     */
    public CaptivePortalException(@NonNull String message) {
        super(message);
    }
}
