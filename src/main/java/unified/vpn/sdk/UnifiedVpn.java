/*
 * Runs the VPN lifecycle for AFVpnService. connect checks consent, moves the state from IDLE
 * through CONNECTING_VPN to CONNECTED, builds credentials, starts VpnEngine and raises the
 * foreground notification; stopVpn walks back through DISCONNECTING to IDLE and clears the saved
 * credentials. setState pairs every change with a ClientNotifier callback. The tunnel descriptor,
 * the last credentials and the notification text live here, so reconnection, config updates and
 * always-on starts can reuse them. onStartCommand picks an always-on start or a saved-credential
 * restore, and onDestroy stops the engine and both executors.
 */
package unified.vpn.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

/**
 * The core behind AFVpnService: connection state, the engine, the tunnel and the notification.
 * Binder calls reach it on the first executor, and so does everything that changes the state.
 */
class UnifiedVpn {

    private static final String CHANNEL_ID = "vpn";

    @NonNull
    private final Context context;
    @NonNull
    private final ScheduledExecutorService executor;
    @NonNull
    private final ScheduledExecutorService engineExecutor;
    @NonNull
    private final VpnTunFactory vpnTunFactory;
    @NonNull
    private final UnifiedForeground unifiedForeground;
    @NonNull
    private final SystemVpn systemVpn;
    @NonNull
    private final VpnConfigController vpnConfigController;
    @NonNull
    private final ServicePermissions servicePermissions;
    @NonNull
    private final ReconnectionPrefsImpl reconnectionPrefs;
    @NonNull
    private final ReconnectVpnService reconnectVpnService;
    @NonNull
    private final Logger logger = new Logger();
    @NonNull
    private final StateHolder stateHolder = new StateHolder();
    @NonNull
    private final ClientNotifier clientNotifier = new ClientNotifier(logger, stateHolder);
    @NonNull
    private final ReportingExceptionHandler reportingExceptionHandler = new ReportingExceptionHandlerImpl();
    @NonNull
    private final IVpnControlServiceImpl binder;
    /**
     * Built in the constructor on engineExecutor, and reports to the same clientNotifier that the
     * binder listener wraps.
     */
    @NonNull
    final VpnEngine engine;
    /**
     * True for a restored service. onStartCommand clears it on first use, so saved credentials are
     * replayed once.
     */
    private boolean serviceRestoring;
    /**
     * The single held tunnel descriptor. establish replaces it, and closeTunnel closes it and sets
     * it to null.
     */
    @Nullable
    private ParcelFileDescriptor tunnel;
    /**
     * Credentials of the last successful connect. stopVpn does not clear them;
     * performReconnection, updateConfig, establishVpnService and getLastStartCredentials read
     * them.
     */
    @Nullable
    private VpnServiceCredentials lastCredentials;
    @Nullable
    private NotificationData notificationData;
    /**
     * Wall-clock milliseconds of the last successful connect, reset to 0 by stopVpn. It is
     * volatile because the binder reads it through getStartVpnTimestamp.
     */
    private volatile long startTimestamp;

    UnifiedVpn(@NonNull Context context,
               @NonNull ScheduledExecutorService executor,
               @NonNull ScheduledExecutorService engineExecutor,
               @NonNull VpnRouter vpnRouter,
               @NonNull VpnTunFactory vpnTunFactory,
               @NonNull UnifiedForeground unifiedForeground,
               @NonNull SystemVpn systemVpn,
               @NonNull VpnConfigController vpnConfigController,
               @NonNull ServicePermissions servicePermissions,
               @NonNull ReconnectionPrefsImpl reconnectionPrefs,
               @NonNull ReconnectVpnService reconnectVpnService,
               boolean serviceRestoring) {
        this.context = context;
        this.executor = executor;
        this.engineExecutor = engineExecutor;
        this.vpnTunFactory = vpnTunFactory;
        this.unifiedForeground = unifiedForeground;
        this.systemVpn = systemVpn;
        this.vpnConfigController = vpnConfigController;
        this.servicePermissions = servicePermissions;
        this.reconnectionPrefs = reconnectionPrefs;
        this.reconnectVpnService = reconnectVpnService;
        this.serviceRestoring = serviceRestoring;
        // Built last because both take objects that the field initializers have already created,
        // such as clientNotifier and logger.
        this.binder = new IVpnControlServiceImpl(this, vpnRouter, new UnifiedVpnListener(clientNotifier), executor, logger);
        this.engine = new VpnEngine(vpnTunFactory, clientNotifier, engineExecutor);
    }

    void onStartCommand(@Nullable Intent intent, int flags, int startId) {
        // The system starts an always-on VPN with an intent whose action is
        // VpnService.SERVICE_INTERFACE. Any other start only matters while restoring.
        if (intent != null && VpnService.SERVICE_INTERFACE.equals(intent.getAction())) {
            logger.debug("always-on start, lockdown " + systemVpn.isLockdownEnabledCompat());
            executor.execute(this::performStartVpnAlwaysOn);
        } else if (serviceRestoring) {
            // Cleared before the task is queued, so a later onStartCommand does not replay the
            // saved start again.
            serviceRestoring = false;
            executor.execute(this::startSaved);
        }
    }

    @NonNull
    IBinder getBinder(@Nullable Intent intent) {
        return binder;
    }

    void onUnbind(@Nullable Intent intent) {
        logger.debug("client unbound in state " + stateHolder.getState());
    }

    /**
     * Stops the engine and the tunnel directly rather than through stopVpn, so no state change is
     * sent and the saved credentials stay. shutdown still runs tasks already queued but accepts no
     * new ones.
     */
    void onDestroy() {
        engine.stop();
        closeTunnel();
        executor.shutdown();
        engineExecutor.shutdown();
    }

    void onRevoke() {
        // Queued on the executor so the stop runs in order with other state changes. The client
        // receives the revoke error before the state moves to DISCONNECTING.
        executor.execute(() -> {
            VpnException revoked = new VpnPermissionRevokedException();
            clientNotifier.notifyVpnError(revoked);
            stopVpn(TrackingConstants.GprReason.A_REVOKED, CompletableCallback.EMPTY, revoked);
        });
    }

    void start(@NonNull String virtualLocation, @NonNull String reason, boolean restart,
               @NonNull AppPolicy appPolicy, @NonNull Bundle extra, @NonNull CompletableCallback callback) {
        try {
            // Errors reach the callback instead of being thrown. The always-on and saved starts
            // pass CompletableCallback.EMPTY, so for them a failure is only logged.
            connect(virtualLocation, reason, restart, appPolicy, extra);
            callback.complete();
        } catch (VpnException e) {
            logger.error(e);
            callback.error(e);
        }
    }

    /**
     * With restart set, a running engine is stopped and started again with the new credentials.
     */
    private void connect(@NonNull String virtualLocation, @NonNull String reason, boolean restart,
                         @NonNull AppPolicy appPolicy, @NonNull Bundle extra) throws VpnException {
        // Consent is checked before the state is read, so a refused start leaves the state and
        // engine untouched.
        if (!servicePermissions.hasVpnPermission()) {
            throw new VpnPermissionDeniedException();
        }
        VpnState state = stateHolder.getState();
        if (state != VpnState.IDLE) {
            if (!restart) {
                throw new WrongStateException("Can not start in state " + state);
            }
            // On restart only the engine stops. Unlike stopVpn, the tunnel and notification stay
            // until establish replaces the descriptor.
            engine.stop();
        }
        setState(VpnState.CONNECTING_VPN);
        // createCredentials also queues the save of these credentials for restore; that save runs
        // after the current executor task.
        VpnServiceCredentials credentials = vpnConfigController.createCredentials(virtualLocation, reason, appPolicy, extra);
        try {
            engine.start(credentials);
        } catch (Exception e) {
            // Any failure, checked or not, becomes a VpnException through cast. The state drops
            // back to IDLE, and the client is told before the caller receives the same error.
            VpnException error = VpnException.cast(e);
            setState(VpnState.IDLE);
            clientNotifier.notifyVpnError(error);
            throw error;
        }
        // The timestamp and credentials are recorded only after the engine has started.
        startTimestamp = System.currentTimeMillis();
        lastCredentials = credentials;
        setState(VpnState.CONNECTED);
        // showNotification returns without showing anything until update has supplied
        // NotificationData.
        showNotification();
    }

    void stopVpn(@NonNull String reason, @NonNull CompletableCallback callback, @Nullable VpnException exception) {
        // A stop while already IDLE skips all teardown but still completes the callback, so a
        // repeated stop only reports completion.
        if (stateHolder.getState() != VpnState.IDLE) {
            setState(VpnState.DISCONNECTING);
            engine.stop();
            closeTunnel();
            unifiedForeground.stopForeground(true);
            startTimestamp = 0;
            setState(VpnState.IDLE);
            // Removing the saved credentials keeps a later restore from reconnecting a session
            // that was stopped.
            reconnectionPrefs.clear();
            // The handler maps the cause to a tracker name and code; the cause is null for a plain
            // stop. Here the result only feeds the log line.
            EventError error = reportingExceptionHandler.handle(exception);
            logger.debug("connection end (" + reason + "): " + error.name + " " + error.code
                    + ", network test " + reportingExceptionHandler.needNetworkTestOnDisconnect(exception));
        }
        callback.complete();
    }

    void performStartVpnAlwaysOn() {
        // Saved credentials take priority. Without them, the start uses an empty location, the
        // system reason and MODE_ALL, so every app goes through the tunnel.
        if (!startSaved()) {
            start("", TrackingConstants.GprReason.M_SYSTEM, false,
                    new AppPolicy(AppPolicy.MODE_ALL, Collections.emptyList()), new Bundle(), CompletableCallback.EMPTY);
        }
    }

    private boolean startSaved() {
        VpnServiceCredentials saved = reconnectionPrefs.load();
        if (saved != null) {
            // Each saved field goes back into start, so createCredentials rebuilds the credentials
            // and saves them again.
            start(saved.virtualLocation, saved.reason, false, saved.appPolicy, saved.extra, CompletableCallback.EMPTY);
        }
        return saved != null;
    }

    void performReconnection() {
        executor.execute(() -> {
            // Read on the executor, so this sees the credentials of the latest connect. The
            // reconnect is dropped unless the VPN is CONNECTED.
            VpnServiceCredentials last = lastCredentials;
            if (stateHolder.getState() != VpnState.CONNECTED || last == null) {
                return;
            }
            try {
                // Any boolean result is ignored; only a thrown VpnException skips the connect that
                // restarts the engine with the last credentials.
                reconnectVpnService.establishVpnService();
                connect(last.virtualLocation, last.reason, true, last.appPolicy, last.extra);
            } catch (VpnException e) {
                logger.error(e);
            }
        });
    }

    void updateConfig(@NonNull String virtualLocation, @NonNull String reason, @NonNull Bundle extra,
                      @NonNull IRemoteCompletableCallback callback) throws VpnException, RemoteException {
        VpnServiceCredentials last = lastCredentials;
        if (stateHolder.getState() != VpnState.CONNECTED || last == null) {
            throw new WrongStateException("Can not update config in state " + stateHolder.getState());
        }
        // Keeps the last start's app policy and changes only location, reason and extras. A
        // VpnException propagates, and the callback is then not called.
        connect(virtualLocation, reason, true, last.appPolicy, extra);
        callback.onComplete();
    }

    void requestVpnPermission(@NonNull IRemoteCompletableCallback callback) {
        servicePermissions.requestVpnPermission(callback);
    }

    void applyAllowedOrDisallowedApps(@NonNull AppPolicy appPolicy, @NonNull VpnService.Builder builder) {
        // With MODE_ALL the loop adds nothing. A package that cannot be found is logged and
        // skipped, and the remaining ones are still applied.
        for (String app : appPolicy.getApps()) {
            try {
                if (appPolicy.getMode() == AppPolicy.MODE_FOR_LISTED) {
                    builder.addAllowedApplication(app);
                } else if (appPolicy.getMode() == AppPolicy.MODE_EXCEPT_LISTED) {
                    builder.addDisallowedApplication(app);
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.error(e);
            }
        }
    }

    @Nullable
    ParcelFileDescriptor establish(@NonNull VpnTunParams vpnTunParams) {
        // The new descriptor is established before the old one is closed. A null result still
        // closes the old tunnel and leaves none held.
        ParcelFileDescriptor established = vpnTunParams.getBuilder().establish();
        closeTunnel();
        tunnel = established;
        return established;
    }

    int getExistingFd() throws WrongStateException {
        ParcelFileDescriptor current = tunnel;
        // There is no descriptor before any establish, or after stopVpn or onDestroy has closed
        // it.
        if (current == null) {
            throw new WrongStateException("No tunnel is established");
        }
        // The raw fd stays owned by the held ParcelFileDescriptor, so closeTunnel or the next
        // establish makes it invalid.
        return current.getFd();
    }

    boolean establishVpnService() throws VpnException {
        VpnServiceCredentials last = lastCredentials;
        // Returns false if there has been no start yet or if the factory gives no descriptor.
        // Otherwise it builds tunnel params from the last credentials.
        return last != null && vpnTunFactory.establish(vpnTunFactory.createVpnTunParams(last)) != null;
    }

    void update(@NonNull NotificationData notificationData) {
        this.notificationData = notificationData;
        // While IDLE the text is only stored, and the next successful connect shows it.
        if (stateHolder.getState() != VpnState.IDLE) {
            showNotification();
        }
    }

    @NonNull
    VpnState getState() {
        return stateHolder.getState();
    }

    long getStartVpnTimestamp() {
        return startTimestamp;
    }

    @NonNull
    TrafficStats getTrafficStats() {
        return stateHolder.getTrafficStats();
    }

    @Nullable
    VpnServiceCredentials getLastStartCredentials() {
        return lastCredentials;
    }

    @NonNull
    String getLogDump() {
        return logger.getDump();
    }

    @NonNull
    ConnectionStatus getConnectionStatus() {
        return engine.getConnectionStatus();
    }

    void enableS2Channel() {
        engine.enableS2Channel();
    }

    void resetScannedConnectionsCount() {
        engine.resetScannedConnectionsCount();
    }

    int getScannedConnectionsCount(@NonNull String fileName) {
        return engine.getScannedConnectionsCount(fileName);
    }

    int getSessionScannedConnectionsCount() {
        return engine.getSessionScannedConnectionsCount();
    }

    void callVoidOperation(int opType, @NonNull Bundle params) {
        engine.callVoidOperation(opType, params);
    }

    @NonNull
    Bundle callBundleOperation(int opType, @NonNull Bundle params) {
        return engine.callBundleOperation(opType, params);
    }

    void startPerformanceTest(@NonNull String ip, @NonNull String config) {
        engine.startPerformanceTest(ip, config);
    }

    void abortPerformanceTest() {
        engine.abortPerformanceTest();
    }

    /**
     * Crashes the VPN process on purpose.
     */
    void crashVpn() {
        // Thrown from a task on the main looper, so no caller's catch can intercept it.
        new Handler(Looper.getMainLooper()).post(() -> {
            throw new RuntimeException("crashVpn was called");
        });
    }

    private void setState(@NonNull VpnState state) {
        stateHolder.setState(state);
        // The state is stored before the callback, so a client that reads getState while handling
        // the change sees the new value.
        clientNotifier.notifyStateChanged(state);
    }

    private void showNotification() {
        NotificationData data = notificationData;
        if (data == null) {
            return;
        }
        Notification.Builder builder;
        // From API 26 a notification needs a channel. Creating a channel that already exists only
        // updates its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Every call builds and posts the notification again, so update can refresh the text while
        // the VPN is running.
        unifiedForeground.startForeground(builder.setContentTitle(data.getTitle())
                .setContentText(data.getMessage())
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .build());
    }

    private void closeTunnel() {
        if (tunnel != null) {
            try {
                tunnel.close();
            } catch (IOException e) {
                logger.error(e);
            }
            // Set to null even if close failed, so the same descriptor is never closed a second
            // time.
            tunnel = null;
        }
    }
}
