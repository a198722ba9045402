/*
 * Holds the VpnService.Builder that createVpnTunParams prepares for one start and establish later
 * opens; the builder is never replaced.
 */
package unified.vpn.sdk;

import android.net.VpnService;

import androidx.annotation.NonNull;

/**
 * The tunnel builder of one start.
 */
class VpnTunParams {

    @NonNull
    private final VpnService.Builder builder;

    VpnTunParams(@NonNull VpnService.Builder builder) {
        this.builder = builder;
    }

    @NonNull
    VpnService.Builder getBuilder() {
        return builder;
    }
}
