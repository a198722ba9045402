/*
 * Robolectric tests that drive AFVpnService through its binder interface, IVpnControlService, with
 * the engine stub behind it. setUp starts and binds the service, and each test then calls the
 * service as a client would. The start helper hands a Callback to vpn.start and waits for it: null
 * means success, and anything else is the reported exception.
 * ShadowVpnService.setPrepareResult(null) grants VPN consent. stateListener appends states and
 * unwrapped errors to events in arrival order. The TunBuilder shadow records the app rules that
 * reach the tunnel builder and can make establish fail.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AFVpnServiceTest {

    /**
     * An installed package, so TunBuilder's package manager lookup passes for it, while
     * "not.installed" throws before it is recorded.
     */
    private static final String OWN = RuntimeEnvironment.getApplication().getPackageName();
    private AFVpnService service;
    private IVpnControlService vpn;
    /**
     * Shared by both listener callbacks, so states and errors interleave exactly as they were
     * delivered.
     */
    private final List<Object> events = new ArrayList<>();
    private final IRemoteVpnStateListener.Stub stateListener = new IRemoteVpnStateListener.Stub() {
        @Override
        public void vpnStateChanged(VpnState state) {
            events.add(state);
        }

        @Override
        public void vpnError(ExceptionContainer e) {
            events.add(e.exception());
        }
    };

    /**
     * onStartCommand with a plain intent, not VpnService.SERVICE_INTERFACE, only starts the
     * service; every test then begins IDLE with no saved start credentials.
     */
    @Before
    public void setUp() throws Exception {
        service = Robolectric.setupService(AFVpnService.class);
        service.onStartCommand(new Intent(), 0, 1);
        vpn = IVpnControlService.Stub.asInterface(service.onBind(new Intent()));
        assertEquals(VpnState.IDLE, vpn.getState());
        assertNull(vpn.getLastStartCredentials());
    }

    /**
     * Consent is not granted yet, so the first start fails and leaves IDLE; a second start while
     * CONNECTED fails with WrongStateException, so a start succeeds only from IDLE.
     */
    @Test
    public void startNeedsConsentAndIdleState() throws Exception {
        assertTrue(start("de", AppPolicy.MODE_ALL) instanceof VpnPermissionDeniedException);
        assertEquals(VpnState.IDLE, vpn.getState());
        connect();
        assertEquals(VpnState.CONNECTED, vpn.getState());
        assertEquals("de", vpn.getConnectionStatus().getVirtualLocation());
        assertTrue(vpn.getStartVpnTimestamp() > 0);
        assertTrue(start("fr", AppPolicy.MODE_ALL) instanceof WrongStateException);
    }

    /**
     * The stop reason "user" and ConnectionCancelledException code 6 appear in the log dump, and
     * the start timestamp resets to 0; a stop with a null callback must also reach IDLE.
     */
    @Test
    public void stopWithAndWithoutCallbackReportsTheEnd() throws Exception {
        connect();
        Callback callback = new Callback();
        vpn.stop("user", callback);
        assertNull(callback.await());
        assertEquals(VpnState.IDLE, vpn.getState());
        assertEquals(0, vpn.getStartVpnTimestamp());
        assertTrue(vpn.getLogDump().contains("connection end (user): ConnectionCancelledException 6, network test true"));
        connect();
        vpn.stop("user", null);
        assertEquals(VpnState.IDLE, vpn.getState());
    }

    /**
     * listenVpnState first replays the current state (IDLE); the connect adds CONNECTING_VPN and
     * CONNECTED, and the revoke adds the revoked error, DISCONNECTING and IDLE.
     */
    @Test
    public void stateListenerGetsReplayChangesAndErrorsUntilRemoved() throws Exception {
        vpn.listenVpnState(stateListener);
        connect();
        service.onRevoke();
        vpn.getState();
        // events.get(3) sits in the expected list so the comparison ignores that element; the next
        // assertion checks its type.
        assertEquals(Arrays.asList(VpnState.IDLE, VpnState.CONNECTING_VPN, VpnState.CONNECTED,
                events.get(3), VpnState.DISCONNECTING, VpnState.IDLE), events);
        assertTrue(events.get(3) instanceof VpnPermissionRevokedException);
        connect();
        vpn.removeVpnStateListener(stateListener);
        // A raw transaction with LAST_CALL_TRANSACTION is accepted and ends the connection, yet
        // the listener removed just before receives nothing: 6 events plus 2 from the second
        // connect gives 8.
        assertTrue(service.onBind(new Intent()).transact(IBinder.LAST_CALL_TRANSACTION, Parcel.obtain(), null, 0));
        assertEquals(VpnState.IDLE, vpn.getState());
        assertEquals(8, events.size());
    }

    /**
     * Counters read 100/200 at start and 1100/1700 later, so the reports are 1000 sent and 1500
     * received; updates with tx 0 are skipped, so the future waits for the change.
     */
    @Test
    public void trafficSinceStartReachesListenersAndStats() throws Exception {
        ShadowTrafficStats.setTotalTxBytes(100);
        ShadowTrafficStats.setTotalRxBytes(200);
        CompletableFuture<long[]> update = new CompletableFuture<>();
        vpn.listenTraffic(new IRemoteTrafficListener.Stub() {
            @Override
            public void onTrafficUpdate(long tx, long rx) {
                if (tx > 0) {
                    update.complete(new long[]{tx, rx});
                }
            }
        });
        connect();
        ShadowTrafficStats.setTotalTxBytes(1100);
        ShadowTrafficStats.setTotalRxBytes(1700);
        assertEquals(1500, update.get(5, TimeUnit.SECONDS)[1]);
        assertEquals(1000, vpn.getTrafficStats().getBytesTx());
    }

    /**
     * The server message comes from enableS2Channel; callVoidOperation's params reach the data
     * callback nested under "arg", while callBundleOperation returns a bundle that still holds
     * them.
     */
    @Test
    public void serverMessagesAndDataCallbacksReachListeners() throws Exception {
        CompletableFuture<String> message = new CompletableFuture<>();
        vpn.listenMessages(new IRemoteServerMessageListener.Stub() {
            @Override
            public void onServerMessage(String text) {
                message.complete(text);
            }
        });
        vpn.enableS2Channel();
        assertFalse(message.get(5, TimeUnit.SECONDS).isEmpty());
        Bundle params = new Bundle();
        params.putString("key", "value");
        CompletableFuture<Bundle> call = new CompletableFuture<>();
        vpn.listenVpnCallback(new IRemoteVpnDataCallback.Stub() {
            @Override
            public void onVpnCall(Bundle bundle) {
                call.complete(bundle);
            }
        });
        vpn.callVoidOperation(1, params);
        assertEquals("value", ((Bundle) call.get(5, TimeUnit.SECONDS).getParcelable("arg")).getString("key"));
        assertEquals("value", vpn.callBundleOperation(2, params).getString("key"));
    }

    /**
     * An update while IDLE posts no foreground notification; once connected it does, and stopping
     * leaves the foreground state.
     */
    @Test
    public void notificationShowsWhileConnected() throws Exception {
        vpn.update(new NotificationData("Idle", "off"));
        assertNull(shadowOf(service).getLastForegroundNotification());
        connect();
        vpn.update(new NotificationData("VPN", "on"));
        assertEquals("VPN", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentTitle());
        vpn.stop("user", null);
        assertEquals(VpnState.IDLE, vpn.getState());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * After a user stop, a SERVICE_INTERFACE intent (an always-on start) reconnects with the saved
     * config and reason M_SYSTEM; that config outlives onDestroy, since a new instance started
     * with EXTRA_RESTORING comes back CONNECTED with the same reason.
     */
    @Test
    public void alwaysOnStartAndRestoreUseTheSavedConfig() throws Exception {
        connect();
        vpn.stop("user", null);
        service.onStartCommand(new Intent(VpnService.SERVICE_INTERFACE), 0, 2);
        assertEquals(VpnState.CONNECTED, vpn.getState());
        assertEquals(TrackingConstants.GprReason.M_SYSTEM, vpn.getLastStartCredentials().reason);
        service.onDestroy();
        Intent restoring = new Intent().putExtra(AFVpnService.EXTRA_RESTORING, true);
        service = Robolectric.buildService(AFVpnService.class, restoring).create().startCommand(0, 1).get();
        vpn = IVpnControlService.Stub.asInterface(service.onBind(restoring));
        assertEquals(VpnState.CONNECTED, vpn.getState());
        assertEquals(TrackingConstants.GprReason.M_SYSTEM, vpn.getLastStartCredentials().reason);
    }

    /**
     * Without consent, the callback gets VpnPermissionDeniedException and a consent activity is
     * launched with FLAG_ACTIVITY_NEW_TASK, which a start from a service context requires; once
     * consent is granted, the callback completes with null.
     */
    @Test
    public void requestVpnPermissionStartsConsentWhenMissing() throws Exception {
        Callback denied = new Callback();
        vpn.requestVpnPermission(denied);
        assertTrue(denied.await() instanceof VpnPermissionDeniedException);
        assertTrue((shadowOf(service).getNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ShadowVpnService.setPrepareResult(null);
        Callback granted = new Callback();
        vpn.requestVpnPermission(granted);
        assertNull(granted.await());
    }

    /**
     * updateConfig fails with WrongStateException while IDLE; once connected, it succeeds and
     * switches the virtual location from "de" to "fr".
     */
    @Test
    public void updateConfigNeedsAConnection() throws Exception {
        Callback idle = new Callback();
        vpn.updateConfig("fr", "update", new Bundle(), idle);
        assertTrue(idle.await() instanceof WrongStateException);
        connect();
        Callback connected = new Callback();
        vpn.updateConfig("fr", "update", new Bundle(), connected);
        assertNull(connected.await());
        assertEquals("fr", vpn.getConnectionStatus().getVirtualLocation());
    }

    /**
     * Before any start there is no descriptor and establishVpnService reports false;
     * MODE_FOR_LISTED adds allowed apps and MODE_EXCEPT_LISTED adds disallowed ones.
     */
    @Test
    @Config(shadows = TunBuilder.class)
    public void reconnectionAndAppPolicyGoThroughTheTunnel() throws Exception {
        assertThrows(WrongStateException.class, service::getExistingFd);
        assertFalse(service.establishVpnService());
        ShadowVpnService.setPrepareResult(null);
        assertNull(start("de", AppPolicy.MODE_FOR_LISTED));
        assertTrue(service.getExistingFd() >= 0);
        vpn.listenVpnState(stateListener);
        vpn.performReconnection();
        assertEquals(VpnState.CONNECTED, vpn.getState());
        // A reconnection passes through CONNECTING_VPN and returns to CONNECTED; the first
        // CONNECTED is the replay on registration.
        assertEquals(Arrays.asList(VpnState.CONNECTED, VpnState.CONNECTING_VPN, VpnState.CONNECTED), events);
        vpn.stop("user", null);
        assertNull(start("de", AppPolicy.MODE_EXCEPT_LISTED));
        // TunBuilder.apps is static and never cleared in this code; it holds only OWN entries
        // because the "not.installed" lookup throws first.
        assertEquals(Arrays.asList("allow " + OWN, "allow " + OWN, "allow " + OWN, "deny " + OWN), TunBuilder.apps);
        vpn.stop("user", null);
        // With establish throwing IllegalStateException, the start reports a TrackableException,
        // returns to IDLE, and ends the listener's events with that error.
        TunBuilder.refuse = true;
        assertTrue(start("de", AppPolicy.MODE_ALL) instanceof TrackableException);
        assertEquals(VpnState.IDLE, vpn.getState());
        assertTrue(events.get(events.size() - 1) instanceof TrackableException);
    }

    @Test
    public void bypassSocketProtectsThroughTheService() throws Exception {
        // The descriptor is a read-only temporary file, not a socket, and bypassSocket reports
        // false for it.
        assertFalse(vpn.bypassSocket(TunBuilder.open()));
    }

    /**
     * The engine stub counts each start in both counters, so after one connect a reset zeroes only
     * the session count and the total stays 1.
     */
    @Test
    public void scannedConnectionsAndPerformanceTestsGoToTheEngine() throws Exception {
        connect();
        vpn.resetScannedConnectionsCount();
        assertEquals(1, vpn.getScannedConnectionsCount("scanned"));
        assertEquals(0, vpn.getSessionScannedConnectionsCount());
        vpn.startPerformanceTest("127.0.0.1", "{}");
        assertTrue(service.delegate().engine.performanceTestRunning);
        vpn.abortPerformanceTest();
        assertFalse(service.delegate().engine.performanceTestRunning);
    }

    /**
     * crashVpn posts its failure to the main looper, so it surfaces only when idle() runs the
     * queued work.
     */
    @Test
    public void crashVpnThrowsOnTheMainLooper() throws Exception {
        vpn.crashVpn();
        assertThrows(RuntimeException.class, () -> shadowOf(Looper.getMainLooper()).idle());
    }

    /**
     * Unbinding keeps the tunnel; after onDestroy, binder calls are rejected with
     * RejectedExecutionException from the service's executor.
     */
    @Test
    public void unbindKeepsTheConnectionAndDestroyEndsIt() throws Exception {
        connect();
        service.onUnbind(new Intent());
        assertEquals(VpnState.CONNECTED, vpn.getState());
        service.onDestroy();
        assertThrows(RejectedExecutionException.class, vpn::getState);
    }

    /**
     * Codes traced: null gives 0; transport code 7 is kept but -7 gives 1, since only positive
     * codes count as the engine's; network change and captive portal give 4; an unrelated
     * exception gets a generic name.
     */
    @Test
    public void reportingRulesAndContainer() {
        ReportingExceptionHandlerImpl handler = new ReportingExceptionHandlerImpl();
        assertEquals(0, handler.handle(null).code);
        assertEquals(7, handler.handle(new VpnTransportException(7, "engine")).code);
        assertEquals(1, handler.handle(new VpnTransportException(-7, "engine")).code);
        assertEquals(4, handler.handle(new NetworkChangeVpnException("net")).code);
        assertEquals(4, handler.handle(new CaptivePortalException("portal")).code);
        assertEquals(1, handler.handle(new WrongStateException("state")).code);
        // VpnException.cast wraps a foreign exception, and the report names it by the wrapped
        // class's simple name.
        EventError wrapped = handler.handle(VpnException.cast(new IllegalStateException("x")));
        assertEquals("IllegalStateException", wrapped.name);
        assertEquals("UnknownError: check details", handler.handle(new Err()).name);
        assertFalse(handler.needNetworkTestOnDisconnect(new VpnPermissionRevokedException()));
        assertFalse(handler.needNetworkTestOnDisconnect(new IllegalStateException()));
        // The parcel is rewound before reading; the round trip keeps the VpnTransportException
        // subclass and its code 3.
        Parcel parcel = Parcel.obtain();
        new ExceptionContainer(new VpnTransportException(3, "lost")).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(3, ((VpnTransportException) ExceptionContainer.CREATOR.createFromParcel(parcel).exception()).getCode());
    }

    /**
     * A checked exception outside VpnException, used to reach the handler's unknown-error name.
     */
    static class Err extends Exception {
    }

    /**
     * Grants consent, then requires a successful start at "de" for all apps.
     */
    private void connect() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        assertNull(start("de", AppPolicy.MODE_ALL));
    }

    /**
     * The policy lists an installed and an uninstalled package; the result is null on success or
     * the reported exception.
     */
    private VpnException start(String location, int mode) throws Exception {
        Callback callback = new Callback();
        vpn.start(location, "user", new AppPolicy(mode, Arrays.asList(OWN, "not.installed")), new Bundle(), callback);
        return callback.await();
    }

    /**
     * Bridges the remote callback to a future; await waits at most 5 seconds, so a callback that
     * never arrives fails the test with a timeout instead of hanging.
     */
    static class Callback extends IRemoteCompletableCallback.Stub {
        final CompletableFuture<VpnException> result = new CompletableFuture<>();

        @Override
        public void onComplete() {
            result.complete(null);
        }

        @Override
        public void onError(ExceptionContainer e) {
            result.complete(e.exception());
        }

        VpnException await() throws Exception {
            return result.get(5, TimeUnit.SECONDS);
        }
    }

    /** Robolectric's VpnService.Builder lacks a package manager: this one checks and records apps. */
    @Implements(VpnService.Builder.class)
    public static class TunBuilder {
        static final List<String> apps = new ArrayList<>();
        static boolean refuse;

        @Implementation
        protected VpnService.Builder addAllowedApplication(String app) throws PackageManager.NameNotFoundException {
            return add("allow ", app);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String app) throws PackageManager.NameNotFoundException {
            return add("deny ", app);
        }

        /**
         * getApplicationInfo throws NameNotFoundException for unknown packages, so only installed
         * ones are recorded.
         */
        private VpnService.Builder add(String mode, String app) throws PackageManager.NameNotFoundException {
            RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(app, 0);
            apps.add(mode + app);
            return null;
        }

        @Implementation
        protected ParcelFileDescriptor establish() throws Exception {
            if (refuse) {
                throw new IllegalStateException("refused");
            }
            return open();
        }

        /**
         * A read-only temporary file's descriptor serves as the tunnel and as the non-socket
         * descriptor for bypassSocket.
         */
        static ParcelFileDescriptor open() throws Exception {
            return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
