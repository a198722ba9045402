/*
 * Everything needed to repeat a start, parcelled both for binder and for ReconnectionPrefsImpl
 * storage. writeToParcel and CREATOR handle the fields in one fixed order, with AppPolicy written
 * inline rather than as a nested Parcelable.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * What one start uses: virtual location, reason, app policy and the client's extra Bundle.
 */
public class VpnServiceCredentials implements Parcelable {

    @NonNull
    public final String virtualLocation;
    @NonNull
    public final String reason;
    @NonNull
    public final AppPolicy appPolicy;
    @NonNull
    public final Bundle extra;

    public VpnServiceCredentials(@NonNull String virtualLocation, @NonNull String reason,
                                 @NonNull AppPolicy appPolicy, @NonNull Bundle extra) {
        this.virtualLocation = virtualLocation;
        this.reason = reason;
        this.appPolicy = appPolicy;
        this.extra = extra;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(virtualLocation);
        dest.writeString(reason);
        // AppPolicy writes its mode and list straight into this parcel with no type header, so
        // createFromParcel must call AppPolicy.CREATOR at exactly this point.
        appPolicy.writeToParcel(dest, flags);
        dest.writeBundle(extra);
    }

    public static final Creator<VpnServiceCredentials> CREATOR = new Creator<VpnServiceCredentials>() {
        @NonNull
        @Override
        public VpnServiceCredentials createFromParcel(@NonNull Parcel source) {
            // Arguments evaluate left to right, so the reads follow the write order: location,
            // reason, policy, bundle. The class loader lets the Bundle unparcel values of this
            // library's classes.
            return new VpnServiceCredentials(source.readString(), source.readString(),
                    AppPolicy.CREATOR.createFromParcel(source),
                    source.readBundle(VpnServiceCredentials.class.getClassLoader()));
        }

        @NonNull
        @Override
        public VpnServiceCredentials[] newArray(int size) {
            return new VpnServiceCredentials[size];
        }
    };
}
