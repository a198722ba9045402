package unified.vpn.sdk;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Turns the exception that ended a connection into what the tracker reports.
 */
interface ReportingExceptionHandler {

    /**
     * A null exception is allowed and must still give an EventError.
     */
    @NonNull
    EventError handle(@Nullable Exception e);

    boolean needNetworkTestOnDisconnect(@Nullable Exception e);
}
