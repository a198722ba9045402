/*
 * Binder stub that serves the remote VPN control interface by handing each request to UnifiedVpn
 * or to the UnifiedVpnListener. Most calls are submitted to the executor, and the calling binder
 * thread blocks in waitForResult until that task finishes, so failures come back to the client as
 * exceptions. start, stop and updateConfig are instead queued with execute and return at once,
 * reporting their outcome through the client's IRemoteCompletableCallback. The generic operations,
 * the performance test, crashVpn and performReconnection call UnifiedVpn directly on the binder
 * thread, without the executor.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.anchorfree.toolkit.utils.ObjectHelper;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

class IVpnControlServiceImpl extends IVpnControlService.Stub {

    @NonNull
    private final UnifiedVpn vpnService;
    @NonNull
    private final ExecutorService executor;
    @NonNull
    private final Logger logger;
    /**
     * Used only by bypassSocket, to protect sockets passed in from clients.
     */
    private VpnRouter vpnRouter;
    @NonNull
    private final UnifiedVpnListener vpnListener;


    IVpnControlServiceImpl(@NonNull UnifiedVpn vpnService,
                           @NonNull VpnRouter vpnRouter,
                           @NonNull UnifiedVpnListener vpnListener,
                           @NonNull ExecutorService executor,
                           @NonNull Logger logger) {
        this.vpnService = vpnService;
        this.vpnRouter = vpnRouter;
        this.vpnListener = vpnListener;
        this.executor = executor;
        this.logger = logger;
    }

    @Override
    public void update(@NonNull NotificationData connectingNotification) throws RemoteException {
        // Blocks the binder thread until the executor has run the update, so the client returns
        // only after the update is applied or has failed.
        waitForResult(executor.submit(() -> vpnService.update(connectingNotification)));
    }

    @Override
    public void performStartVpnAlwaysOn() throws RemoteException {
        // Submitted and awaited like update, so a failure of the always-on start reaches the
        // client as an exception.
        waitForResult(executor.submit(vpnService::performStartVpnAlwaysOn));
    }

    @Override
    public void start(@NonNull String virtualLocation,
                      @NonNull String reason,
                      @NonNull AppPolicy appPolicy,
                      @NonNull Bundle extra,
                      @NonNull IRemoteCompletableCallback remoteCallback) {
        // Adapts the remote callback to the local CompletableCallback. A RemoteException from the
        // client is rethrown unchecked, so it surfaces in whatever code completes the callback.
        CompletableCallback callback = new CompletableCallback() {
            @Override
            public void complete() {
                try {
                    remoteCallback.onComplete();
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void error(@NonNull VpnException hydraError) {
                try {
                    remoteCallback.onError(new ExceptionContainer(hydraError));
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                }
            }
        };
        // Runs asynchronously, so the binder call returns before the connection is made. Anything
        // start throws synchronously is logged and delivered to the client as an error, cast to a
        // VpnException.
        executor.execute(() -> {
            try {
                vpnService.start(virtualLocation, reason, false, appPolicy, extra, callback);
            } catch (Throwable e) {
                try {
                    logger.error(e);
                    remoteCallback.onError(new ExceptionContainer(VpnException.cast(e)));
                } catch (RemoteException ex) {
                    throw new RuntimeException(e);
                }
            }
        });

    }

    @Override
    public void stop(@NonNull @TrackingConstants.GprReason String reason,
                     @Nullable IRemoteCompletableCallback remoteCallback) {
        CompletableCallback callback;
        // The client callback is optional. Without one, CompletableCallback.EMPTY is used, so
        // stopVpn always has a callback to complete.
        if (remoteCallback != null) {
            callback = new CompletableCallback() {
                @Override
                public void complete() {
                    try {
                        remoteCallback.onComplete();
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void error(@NonNull VpnException hydraError) {
                    try {
                        remoteCallback.onError(new ExceptionContainer(hydraError));
                    } catch (RemoteException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        } else {
            callback = CompletableCallback.EMPTY;
        }
        executor.execute(() -> {
            try {
                // VpnException.fromReason turns the stop reason into the exception passed along
                // with the stop.
                vpnService.stopVpn(reason, callback, VpnException.fromReason(reason));
            } catch (Throwable e) {
                try {
                    logger.error(e);
                    // Without a client callback, a synchronous failure is only logged.
                    if (remoteCallback != null) {
                        remoteCallback.onError(new ExceptionContainer(VpnException.cast(e)));
                    }
                } catch (RemoteException ex) {
                    throw new RuntimeException(e);
                }
            }
        });
    }


    @Override
    public void listenVpnState(@NonNull IRemoteVpnStateListener stateListener) throws RemoteException {
        // Listener changes also wait on the executor, so the client returns only after the
        // listener has been registered.
        waitForResult(executor.submit(() -> vpnListener.listenVpnState(stateListener)));
    }

    @Override
    public void listenTraffic(@NonNull IRemoteTrafficListener trafficListener) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.listenTraffic(trafficListener)));
    }

    @Override
    public void enableS2Channel() throws RemoteException {
        waitForResult(executor.submit(vpnService::enableS2Channel));
    }

    @Override
    public void listenMessages(@NonNull IRemoteServerMessageListener messageListener) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.listenMessages(messageListener)));
    }

    @Override
    public void listenVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.listenVpnCallback(vpnCallback)));
    }

    @Override
    public void removeVpnStateListener(@NonNull IRemoteVpnStateListener stateListener) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.removeVpnStateListener(stateListener)));
    }

    @Override
    public void removeTrafficListener(@NonNull IRemoteTrafficListener trafficListener) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.removeTrafficListener(trafficListener)));
    }

    @Override
    public void removeMessageListener(@NonNull IRemoteServerMessageListener messageListener) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.removeMessageListener(messageListener)));
    }

    @Override
    public void removeVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) throws RemoteException {
        waitForResult(executor.submit(() -> vpnListener.removeVpnCallback(vpnCallback)));
    }

    @Override
    public void requestVpnPermission(@NonNull IRemoteCompletableCallback callback) throws RemoteException {
        waitForResult(executor.submit(() -> vpnService.requestVpnPermission(callback)));
    }

    @Override
    public void updateConfig(@NonNull String virtualLocation, @NonNull String reason, @NonNull Bundle extra, @NonNull IRemoteCompletableCallback callback) {
        executor.execute(() -> {
            try {
                // UnifiedVpn receives the raw remote callback here rather than an adapter, and
                // reports the result to the client through it.
                vpnService.updateConfig(virtualLocation, reason, extra, callback);
            } catch (Throwable e) {
                try {
                    logger.error(e);
                    callback.onError(new ExceptionContainer(VpnException.cast(e)));
                } catch (RemoteException ex) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    @Override
    public void resetScannedConnectionsCount() throws RemoteException {
        waitForResult(executor.submit(vpnService::resetScannedConnectionsCount));
    }

    @NonNull
    @Override
    public VpnState getState() throws RemoteException {
        // waitForNotNullResult rejects a null result instead of returning it over binder.
        return waitForNotNullResult(
                executor.submit(vpnService::getState)
        );
    }

    @Override
    public long getStartVpnTimestamp() throws RemoteException {
        // The boxed Long from the future is checked by requireNonNull and then unboxed on return.
        return waitForNotNullResult(
                executor.submit(vpnService::getStartVpnTimestamp)
        );
    }

    @NonNull
    @Override
    public TrafficStats getTrafficStats() throws RemoteException {
        return waitForNotNullResult(
                executor.submit(vpnService::getTrafficStats)
        );
    }

    @NonNull
    @Override
    public ConnectionStatus getConnectionStatus() throws RemoteException {
        return waitForNotNullResult(
                executor.submit(vpnService::getConnectionStatus)
        );
    }

    @Override
    public int getScannedConnectionsCount(@NonNull String fileName) throws RemoteException {
        return waitForNotNullResult(
                executor.submit(() -> vpnService.getScannedConnectionsCount(fileName))
        );
    }

    @Override
    public int getSessionScannedConnectionsCount() throws RemoteException {
        return waitForNotNullResult(
                executor.submit(vpnService::getSessionScannedConnectionsCount)
        );
    }

    @Nullable
    @Override
    public String getLogDump() throws RemoteException {
        return waitForNotNullResult(
                executor.submit(vpnService::getLogDump)
        );
    }

    @Nullable
    @Override
    public VpnServiceCredentials getLastStartCredentials() throws RemoteException {
        // Unlike the other getters, this uses waitForResult directly, so null credentials reach
        // the client as null.
        return waitForResult(executor.submit(vpnService::getLastStartCredentials));
    }

    @Override
    public boolean onTransact(int code, @Nullable Parcel data,
                              @Nullable Parcel reply, int flags) throws RemoteException {
        // A transaction with code LAST_CALL_TRANSACTION is treated as a revoke.
        // UnifiedVpn.onRevoke runs on the binder thread, and the call is consumed without reaching
        // the generated dispatch or writing a reply.
        if (code == LAST_CALL_TRANSACTION) {
            vpnService.onRevoke();
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    @NonNull
    private <T> T waitForNotNullResult(@NonNull Future<T> submit) throws RemoteException {
        return ObjectHelper.requireNonNull(waitForResult(submit));
    }

    @Nullable
    private <T> T waitForResult(@NonNull Future<T> submit) throws RemoteException {
        try {
            return submit.get();
        } catch (ExecutionException e) {
            Throwable cause = e.getCause();
            logger.error(cause);
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RemoteException(e.getClass().getName() +
                        "[" + e.getMessage() + "]\nStackTrace:\n" + Arrays.toString(e.getStackTrace()));
            }
        } catch (InterruptedException e) {
            throw new RemoteException("Execution was interrupted on the server side");
        }
    }

    /**
     * Runs directly on the binder thread, not on the executor, unlike most calls in this class.
     */
    @Override
    public void callVoidOperation(int opType, @NonNull Bundle params) throws RemoteException {
        vpnService.callVoidOperation(opType, params);
    }

    @Override
    public Bundle callBundleOperation(int opType, @NonNull Bundle params) throws RemoteException {
        return vpnService.callBundleOperation(opType, params);
    }

    @Override
    public void startPerformanceTest(@NonNull String ip, @NonNull String config) throws RemoteException {
        vpnService.startPerformanceTest(ip, config);
    }

    @Override
    public void abortPerformanceTest() throws RemoteException {
        vpnService.abortPerformanceTest();
    }

    @Override
    public void crashVpn() throws RemoteException {
        vpnService.crashVpn();
    }

    @Override
    public void performReconnection() throws RemoteException {
        vpnService.performReconnection();
    }

    @Override
    public boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor) throws RemoteException {
        // The descriptor received over binder is closed after protect has run, and protect's
        // boolean result is what the client receives.
        return waitForNotNullResult(executor.submit(() -> {
            boolean protect = vpnRouter.bypassSocket(fileDescriptor.getFd());
            fileDescriptor.close();
            return protect;
        }));
    }
}
