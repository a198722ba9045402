/*
 * Creates VpnServiceCredentials from a start's parameters and queues their persistence on the
 * executor. ConfigControllerChangeListenerImpl then hands them to ReconnectionPrefsImpl. If this
 * is the executor that runs UnifiedVpn.connect, the save happens only after that connect task
 * returns.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.concurrent.ScheduledExecutorService;

/**
 * Hands each new config to the change listener on the executor, after the current task.
 */
class VpnConfigControllerImpl implements VpnConfigController {

    @NonNull
    private final ConfigControllerChangeListenerImpl changeListener;
    @NonNull
    private final ScheduledExecutorService executor;

    VpnConfigControllerImpl(@NonNull Context context,
                            @NonNull ConfigControllerChangeListenerImpl changeListener,
                            @NonNull ScheduledExecutorService executor) {
        this.changeListener = changeListener;
        this.executor = executor;
    }

    @NonNull
    @Override
    public VpnServiceCredentials createCredentials(@NonNull String virtualLocation, @NonNull String reason,
                                                   @NonNull AppPolicy appPolicy, @NonNull Bundle extra) {
        VpnServiceCredentials credentials = new VpnServiceCredentials(virtualLocation, reason, appPolicy, extra);
        // Saving is deferred, so the credentials are returned and passed to the engine before they
        // are stored. The queued task saves this same object.
        executor.execute(() -> changeListener.onConfigChanged(credentials));
        return credentials;
    }
}
