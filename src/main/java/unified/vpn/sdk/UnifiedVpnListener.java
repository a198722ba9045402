/*
 * Forwards registration and removal of four kinds of remote listeners (VPN state, traffic, server
 * messages and VPN data callbacks) to one ClientNotifier and adds no logic of its own. Each listen
 * method has a matching remove method taking the same listener type.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

public class UnifiedVpnListener {


    /**
     * Set once in the constructor and never reassigned; every method below delegates to it.
     */
    @NonNull
    private final ClientNotifier clientNotifier;

    public UnifiedVpnListener(@NonNull ClientNotifier clientNotifier) {
        this.clientNotifier = clientNotifier;
    }

    /**
     * Package-private, so only code in unified.vpn.sdk can register or remove listeners through
     * this class.
     */
    void listenVpnState(@NonNull IRemoteVpnStateListener listener) {
        clientNotifier.listenVpnState(listener);
    }

    void listenTraffic(@NonNull IRemoteTrafficListener listener) {
        clientNotifier.listenTraffic(listener);
    }

    void listenMessages(@NonNull IRemoteServerMessageListener listener) {
        clientNotifier.listenMessages(listener);
    }

    void listenVpnCallback(@NonNull IRemoteVpnDataCallback listener) {
        clientNotifier.listenVpnCallback(listener);
    }

    void removeVpnStateListener(@NonNull IRemoteVpnStateListener listener) {
        clientNotifier.removeVpnStateListener(listener);
    }

    void removeTrafficListener(@NonNull IRemoteTrafficListener listener) {
        clientNotifier.removeTrafficListener(listener);
    }

    void removeMessageListener(@NonNull IRemoteServerMessageListener listener) {
        clientNotifier.removeMessageListener(listener);
    }

    void removeVpnCallback(@NonNull IRemoteVpnDataCallback listener) {
        clientNotifier.removeVpnCallback(listener);
    }
}
