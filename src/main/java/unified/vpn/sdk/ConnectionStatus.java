/*
 * Wraps the single virtual-location string that UnifiedVpn returns from
 * engine.getConnectionStatus, so clients can receive it over binder.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What the engine reports of the session: the virtual location it serves.
 */
public class ConnectionStatus implements Parcelable {

    @NonNull
    private final String virtualLocation;

    public ConnectionStatus(@NonNull String virtualLocation) {
        this.virtualLocation = virtualLocation;
    }

    @NonNull
    public String getVirtualLocation() {
        return virtualLocation;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The parcel holds only this one string, so createFromParcel reads exactly one string
        // back, and a field added here must be added there in the same order.
        dest.writeString(virtualLocation);
    }

    public static final Creator<ConnectionStatus> CREATOR = new Creator<ConnectionStatus>() {
        @NonNull
        @Override
        public ConnectionStatus createFromParcel(@NonNull Parcel source) {
            return new ConnectionStatus(source.readString());
        }

        @NonNull
        @Override
        public ConnectionStatus[] newArray(int size) {
            return new ConnectionStatus[size];
        }
    };
}
