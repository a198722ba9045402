package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * An error of the VPN engine, with the engine's code.
 */
public class VpnTransportException extends VpnException {

    private final int code;

    public VpnTransportException(int code, @NonNull String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Positive codes are the engine's own.
     */
    public static boolean isTransportError(int code) {
        // Zero and negative codes are not counted as the engine's own; the tests report code -7 as
        // 1.
        return code > 0;
    }
}
