/*
 * Carries a start's app filter across binder and into saved credentials. The mode picks how
 * UnifiedVpn.applyAllowedOrDisallowedApps treats the package list. writeToParcel and CREATOR must
 * handle the mode first and the list second.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.List;

/**
 * Which apps the tunnel carries: all of them, only the listed ones, or all but the listed ones.
 */
public class AppPolicy implements Parcelable {

    /**
     * Modes are plain ints and are not checked on construction. With MODE_ALL the list is ignored,
     * and any value other than 1 or 2 adds no app rule.
     */
    public static final int MODE_ALL = 0;
    public static final int MODE_FOR_LISTED = 1;
    public static final int MODE_EXCEPT_LISTED = 2;

    private final int mode;
    @NonNull
    private final List<String> apps;

    public AppPolicy(int mode, @NonNull List<String> apps) {
        this.mode = mode;
        this.apps = apps;
    }

    public int getMode() {
        return mode;
    }

    @NonNull
    public List<String> getApps() {
        return apps;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // VpnServiceCredentials embeds these two fields directly in its own parcel, so this order
        // is also part of that format.
        dest.writeInt(mode);
        dest.writeStringList(apps);
    }

    public static final Creator<AppPolicy> CREATOR = new Creator<AppPolicy>() {
        @NonNull
        @Override
        public AppPolicy createFromParcel(@NonNull Parcel source) {
            return new AppPolicy(source.readInt(), source.createStringArrayList());
        }

        @NonNull
        @Override
        public AppPolicy[] newArray(int size) {
            return new AppPolicy[size];
        }
    };
}
