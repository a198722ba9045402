/*
 * Parcelable wrapper that carries a VpnException across a binder call by writing it with Java
 * serialization. The Parcel constructor reads it back, and requireNonNull rejects a parcel that
 * held null. CREATOR is the factory Android uses to rebuild instances.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.anchorfree.toolkit.utils.ObjectHelper;

class ExceptionContainer implements Parcelable {

    @NonNull
    private VpnException exception;

    public ExceptionContainer(@NonNull VpnException e) {
        this.exception = e;
    }

    protected ExceptionContainer(@NonNull Parcel in) {
        // This read must mirror writeToParcel, which writes only this one serializable value.
        this.exception = ObjectHelper.requireNonNull((VpnException) in.readSerializable());
    }

    @NonNull
    public VpnException exception() {
        return exception;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeSerializable(exception);
    }

    public static final Creator<ExceptionContainer> CREATOR = new Creator<ExceptionContainer>() {
        @NonNull
        @Override
        public ExceptionContainer createFromParcel(@NonNull Parcel source) {
            return new ExceptionContainer(source);
        }

        @NonNull
        @Override
        public ExceptionContainer[] newArray(int size) {
            return new ExceptionContainer[size];
        }
    };
}
