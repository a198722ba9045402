/*
 * The four states UnifiedVpn moves through, parcelled by ordinal so binder carries a single int.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Connection state of the VPN, as clients see it.
 */
public enum VpnState implements Parcelable {
    /**
     * The ordinal is the wire value, so reordering or inserting constants changes what the reading
     * side decodes.
     */
    IDLE, CONNECTING_VPN, CONNECTED, DISCONNECTING;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }

    public static final Creator<VpnState> CREATOR = new Creator<VpnState>() {
        @NonNull
        @Override
        public VpnState createFromParcel(@NonNull Parcel source) {
            // Any int outside 0 to 3 makes values() throw ArrayIndexOutOfBoundsException.
            return values()[source.readInt()];
        }

        @NonNull
        @Override
        public VpnState[] newArray(int size) {
            return new VpnState[size];
        }
    };
}
