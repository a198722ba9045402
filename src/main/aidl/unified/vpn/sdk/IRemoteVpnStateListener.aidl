package unified.vpn.sdk;

import unified.vpn.sdk.ExceptionContainer;
import unified.vpn.sdk.VpnState;

interface IRemoteVpnStateListener {
    void vpnStateChanged(in VpnState state);
    void vpnError(in ExceptionContainer e);
}
