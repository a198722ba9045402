package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

/**
 * Lets a socket's traffic go outside the tunnel.
 */
interface VpnRouter {

    /**
     * Two overloads: one takes a ParcelFileDescriptor, the other a raw descriptor int.
     */
    boolean bypassSocket(@NonNull ParcelFileDescriptor socket);

    boolean bypassSocket(int socket);
}
