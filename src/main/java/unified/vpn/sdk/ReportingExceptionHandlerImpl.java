/*
 * Turns an exception into an EventError holding a name, a numeric code and stack-trace details for
 * tracking, and decides whether a network test should follow a disconnect.
 */
package unified.vpn.sdk;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class ReportingExceptionHandlerImpl implements ReportingExceptionHandler {

    ReportingExceptionHandlerImpl() {
    }

    @NonNull
    private String wrapExceptionDetails(@NonNull Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }

    @NonNull
    @Override
    public EventError handle(@Nullable Exception e) {
        // A null exception means success and maps to the name "ok" with code 0.
        if (e == null) {
            return new EventError("ok", 0, "");
        }
        Throwable t = e;
        // A TrackableException with a cause is reported through that cause, so the name, code and
        // details describe the wrapped failure.
        if (t instanceof TrackableException && t.getCause() != null) {
            t = t.getCause();
        }
        int errorCode = VpnException.trackerErrorCode(t);
        String errorDetails = wrapExceptionDetails(t);
        String error = VpnException.formatTrackerName(t);
        // The code from trackerErrorCode survives only for a VpnTransportException whose code
        // passes isTransportError. Every other branch overwrites it; for example, a
        // CaptivePortalException ends with code 4.
        if (t instanceof VpnTransportException) {
            int code = ((VpnTransportException) t).getCode();
            // transport errors keep their tracker code
            if (!VpnTransportException.isTransportError(code)) {
                errorCode = 1;
            }
        } else if (t instanceof NetworkChangeVpnException) {
            errorCode = 4;
        } else if (t instanceof ConnectionCancelledException) {
            errorCode = 6;
        } else if (t instanceof CaptivePortalException) {
            errorCode = 4;
        } else if (t instanceof VpnException) {
            errorCode = 1;
        } else {
            errorCode = 1;
        }

        // Names shorter than five characters are replaced with a generic label.
        if (TextUtils.isEmpty(error) || error.length() < 5) {
            error = "UnknownError: check details";
        }

        return new EventError(error, errorCode, errorDetails);
    }

    @Override
    public boolean needNetworkTestOnDisconnect(@Nullable Exception e) {
        // Null and non-VpnException inputs give false, as do permission-denied and
        // permission-revoked errors.
        return e instanceof
                VpnException && !(e instanceof VpnPermissionDeniedException ||
                e instanceof VpnPermissionRevokedException);
    }
}
