package unified.vpn.sdk;

/**
 * The user has not given VPN consent.
 */
public class VpnPermissionDeniedException extends VpnException {

    /**
     * Fixed message; thrown by connect and sent to the client by requestVpnPermission.
     */
    public VpnPermissionDeniedException() {
        super("VPN permission is not granted");
    }
}
