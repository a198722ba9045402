package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * Result of an operation that ends with success or a VpnException.
 */
interface CompletableCallback {

    /**
     * No-op callback for callers that ignore the result, such as always-on starts and revoke
     * stops.
     */
    CompletableCallback EMPTY = new CompletableCallback() {
        @Override
        public void complete() {
        }

        @Override
        public void error(@NonNull VpnException e) {
        }
    };

    void complete();

    void error(@NonNull VpnException e);
}
