/*
 * The factory UnifiedVpn.connect uses to turn a start's parameters into VpnServiceCredentials
 * before the engine starts.
 */
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;

/**
 * Makes the credentials of a start.
 */
interface VpnConfigController {

    @NonNull
    VpnServiceCredentials createCredentials(@NonNull String virtualLocation, @NonNull String reason,
                                            @NonNull AppPolicy appPolicy, @NonNull Bundle extra);
}
