package unified.vpn.sdk;

import android.app.Notification;

import androidx.annotation.NonNull;

/**
 * The service that shows the notification while the VPN runs.
 */
interface UnifiedForeground {

    void startForeground(@NonNull Notification notification);

    /**
     * When true, the notification is removed; stopVpn passes true as it goes idle.
     */
    void stopForeground(boolean removeNotification);
}
