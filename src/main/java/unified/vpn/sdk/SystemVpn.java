package unified.vpn.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The system's view of this VPN: consent, always-on and lockdown.
 */
interface SystemVpn {

    /**
     * Null means consent is held; otherwise the intent asks the user for it.
     */
    @Nullable
    Intent prepareIntent(@NonNull Context context);

    boolean isAlwaysOnCompat();

    boolean isLockdownEnabledCompat();
}
