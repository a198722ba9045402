/*
 * Immutable byte counters of the connection, parcelled as two longs so StateHolder can hand the
 * same object to clients over binder.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Bytes sent and received by the current connection.
 */
public class TrafficStats implements Parcelable {

    /**
     * Counts are in bytes. StateHolder starts both at zero.
     */
    private final long bytesTx;
    private final long bytesRx;

    public TrafficStats(long bytesTx, long bytesRx) {
        this.bytesTx = bytesTx;
        this.bytesRx = bytesRx;
    }

    public long getBytesTx() {
        return bytesTx;
    }

    public long getBytesRx() {
        return bytesRx;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Tx is written before rx. createFromParcel reads them in the same order, relying on
        // left-to-right evaluation of the constructor arguments.
        dest.writeLong(bytesTx);
        dest.writeLong(bytesRx);
    }

    public static final Creator<TrafficStats> CREATOR = new Creator<TrafficStats>() {
        @NonNull
        @Override
        public TrafficStats createFromParcel(@NonNull Parcel source) {
            return new TrafficStats(source.readLong(), source.readLong());
        }

        @NonNull
        @Override
        public TrafficStats[] newArray(int size) {
            return new TrafficStats[size];
        }
    };
}
