package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Saves each new config, so a restore or an always-on start finds the latest.
 */
class ConfigControllerChangeListenerImpl {

    @NonNull
    private final ReconnectionPrefsImpl prefs;

    ConfigControllerChangeListenerImpl(@NonNull Context context) {
        this.prefs = new ReconnectionPrefsImpl(context);
    }

    /**
     * Each call overwrites the single saved entry, so only the latest credentials survive.
     */
    void onConfigChanged(@NonNull VpnServiceCredentials credentials) {
        prefs.save(credentials);
    }
}
