package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The connection was stopped; the message is the stop reason.
 */
public class ConnectionCancelledException extends VpnException {

    /**
     * Built by VpnException.fromReason; the reason becomes the exception message.
     */
    public ConnectionCancelledException(@NonNull String reason) {
        super(reason);
    }
}
