/*
 * Persists the last start's credentials in private SharedPreferences, so UnifiedVpn.startSaved can
 * rebuild them after a restore or an always-on start. save marshals the credentials through a
 * Parcel into a Base64 string, load reverses this, and clear removes the entry when the VPN stops.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The last VpnServiceCredentials, as a marshalled Parcel in Base64.
 */
class ReconnectionPrefsImpl {

    private static final String KEY_CREDENTIALS = "credentials";
    @NonNull
    private final SharedPreferences prefs;

    ReconnectionPrefsImpl(@NonNull Context context) {
        this.prefs = context.getSharedPreferences("unified_vpn_reconnection", Context.MODE_PRIVATE);
    }

    void save(@NonNull VpnServiceCredentials credentials) {
        Parcel parcel = Parcel.obtain();
        try {
            credentials.writeToParcel(parcel, 0);
            // NO_WRAP keeps the string on one line. apply updates the in-memory preferences at
            // once and writes to disk in the background.
            prefs.edit().putString(KEY_CREDENTIALS, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP)).apply();
        } finally {
            parcel.recycle();
        }
    }

    @Nullable
    VpnServiceCredentials load() {
        String saved = prefs.getString(KEY_CREDENTIALS, null);
        // With no stored value, load returns null; startSaved then returns false, and the
        // always-on path falls back to a default start.
        if (saved == null) {
            return null;
        }
        byte[] bytes = Base64.decode(saved, Base64.NO_WRAP);
        Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the read position at the end of the data, so it must be rewound
            // before CREATOR reads the fields.
            parcel.setDataPosition(0);
            return VpnServiceCredentials.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    void clear() {
        prefs.edit().remove(KEY_CREDENTIALS).apply();
    }
}
