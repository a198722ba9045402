/*
 * Contract for opening the tunnel of a start: credentials become VpnTunParams, which establish
 * then opens into a descriptor that may be null.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Builds and opens the tunnel for a start.
 */
interface VpnTunFactory {

    @NonNull
    VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials);

    @Nullable
    ParcelFileDescriptor establish(@NonNull VpnTunParams vpnTunParams) throws VpnException;

    int getExistingFd() throws WrongStateException;
}
