// Stand-in for the VPN engine, which is outside this library and is not rebuilt here, nor are its
// servers: it opens the tunnel, reports this device's traffic since its start and answers the
// calls that UnifiedVpn hands on, with no real transport behind the tunnel.
package unified.vpn.sdk;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

class VpnEngine {

    @NonNull
    private final VpnTunFactory vpnTunFactory;
    @NonNull
    private final ClientNotifier clientNotifier;
    @NonNull
    private final ScheduledExecutorService executor;
    @Nullable
    private ScheduledFuture<?> trafficReports;
    @Nullable
    private VpnServiceCredentials credentials;
    private int scannedConnections;
    private int sessionScannedConnections;
    volatile boolean performanceTestRunning;

    VpnEngine(@NonNull VpnTunFactory vpnTunFactory, @NonNull ClientNotifier clientNotifier,
              @NonNull ScheduledExecutorService executor) {
        this.vpnTunFactory = vpnTunFactory;
        this.clientNotifier = clientNotifier;
        this.executor = executor;
    }

    void start(@NonNull VpnServiceCredentials credentials) throws VpnException {
        vpnTunFactory.establish(vpnTunFactory.createVpnTunParams(credentials));
        this.credentials = credentials;
        scannedConnections++;
        sessionScannedConnections++;
        long tx = android.net.TrafficStats.getTotalTxBytes();
        long rx = android.net.TrafficStats.getTotalRxBytes();
        trafficReports = executor.scheduleAtFixedRate(() -> clientNotifier.onTrafficUpdate(
                android.net.TrafficStats.getTotalTxBytes() - tx,
                android.net.TrafficStats.getTotalRxBytes() - rx), 1, 1, TimeUnit.SECONDS);
    }

    void stop() {
        if (trafficReports != null) {
            trafficReports.cancel(false);
            trafficReports = null;
        }
        credentials = null;
    }

    void enableS2Channel() {
        clientNotifier.onServerMessage("s2 channel enabled");
    }

    void callVoidOperation(int opType, @NonNull Bundle params) {
        clientNotifier.onVpnCall(params);
    }

    @NonNull
    Bundle callBundleOperation(int opType, @NonNull Bundle params) {
        return params;
    }

    int getScannedConnectionsCount(@NonNull String fileName) {
        return scannedConnections;
    }

    int getSessionScannedConnectionsCount() {
        return sessionScannedConnections;
    }

    void resetScannedConnectionsCount() {
        sessionScannedConnections = 0;
    }

    void startPerformanceTest(@NonNull String ip, @NonNull String config) {
        performanceTestRunning = true;
    }

    void abortPerformanceTest() {
        performanceTestRunning = false;
    }

    @NonNull
    ConnectionStatus getConnectionStatus() {
        return new ConnectionStatus(credentials == null ? "" : credentials.virtualLocation);
    }
}
