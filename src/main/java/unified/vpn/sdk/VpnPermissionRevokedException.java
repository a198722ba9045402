package unified.vpn.sdk;

/**
 * The system or the user took VPN consent back.
 */
public class VpnPermissionRevokedException extends VpnException {

    /**
     * Fixed message; raised by onRevoke before the VPN stops.
     */
    public VpnPermissionRevokedException() {
        super("VPN permission was revoked");
    }
}
