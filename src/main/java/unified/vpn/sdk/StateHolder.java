/*
 * Holds the state and traffic snapshot that UnifiedVpn writes and clients read. Volatile fields
 * make each write visible to other threads.
 */
package unified.vpn.sdk;

import androidx.annotation.NonNull;

/**
 * The current VpnState and traffic totals.
 */
class StateHolder {

    @NonNull
    private volatile VpnState state = VpnState.IDLE;
    @NonNull
    private volatile TrafficStats trafficStats = new TrafficStats(0, 0);

    @NonNull
    VpnState getState() {
        return state;
    }

    void setState(@NonNull VpnState state) {
        this.state = state;
    }

    @NonNull
    TrafficStats getTrafficStats() {
        return trafficStats;
    }

    void updateTraffic(long tx, long rx) {
        // A fresh TrafficStats replaces the old one whole, so a reader never pairs tx from one
        // update with rx from another.
        trafficStats = new TrafficStats(tx, rx);
    }
}
