package unified.vpn.sdk;

/**
 * Holds a tunnel open while a connection is made again.
 */
interface ReconnectVpnService {

    /**
     * Returns whether a tunnel was established; UnifiedVpn calls it before connecting again.
     */
    boolean establishVpnService() throws VpnException;
}
