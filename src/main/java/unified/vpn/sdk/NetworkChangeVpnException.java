package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The connection ended because the network changed.
 */
public class NetworkChangeVpnException extends VpnException {

    /**
     * The message becomes the exception message; no cause is attached.
     */
    public NetworkChangeVpnException(@NonNull String message) {
        super(message);
    }
}
