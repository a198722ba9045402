package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * A connection end as the tracker reports it.
 */
class EventError {

    /**
     * Immutable record; all three fields are fixed in the constructor.
     */
    @NonNull
    final String name;
    final int code;
    @NonNull
    final String details;

    EventError(@NonNull String name, int code, @NonNull String details) {
        this.name = name;
        this.code = code;
        this.details = details;
    }
}
