/*
 * Carries the title and text that UnifiedVpn.showNotification puts into the foreground
 * notification. Clients send it through update, and it is parcelled as two strings in a fixed
 * order.
 */
package unified.vpn.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/**
 * Title and message of the notification shown while the VPN runs.
 */
public class NotificationData implements Parcelable {

    @NonNull
    private final String title;
    @NonNull
    private final String message;

    public NotificationData(@NonNull String title, @NonNull String message) {
        this.title = title;
        this.message = message;
    }

    @NonNull
    public String getTitle() {
        return title;
    }

    @NonNull
    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // The title is written before the message. createFromParcel relies on Java evaluating
        // arguments left to right, so its first readString becomes the title and its second the
        // message.
        dest.writeString(title);
        dest.writeString(message);
    }

    public static final Creator<NotificationData> CREATOR = new Creator<NotificationData>() {
        @NonNull
        @Override
        public NotificationData createFromParcel(@NonNull Parcel source) {
            return new NotificationData(source.readString(), source.readString());
        }

        @NonNull
        @Override
        public NotificationData[] newArray(int size) {
            return new NotificationData[size];
        }
    };
}
