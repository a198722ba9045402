/*
 * Android VPN service that lazily builds one UnifiedVpn delegate on the first start or bind, then
 * forwards lifecycle callbacks, tunnel setup and socket protection to it. The service hands itself
 * to the delegate in several roles: tunnel factory, reconnect service, foreground host and system
 * VPN. An inner VpnRouter sends bypass requests to VpnService.protect. Because delegate() rejects
 * a null delegate, onRevoke, onUnbind and the tunnel methods expect onStartCommand or onBind to
 * have run first. Only onDestroy tolerates a missing delegate.
 */
package unified.vpn.sdk;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Consumer;

import com.anchorfree.toolkit.utils.ObjectHelper;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class AFVpnService extends VpnService implements VpnTunFactory, ReconnectVpnService,
        UnifiedForeground, SystemVpn {

    /**
     * Boolean intent extra, read only when the delegate is first built, that tells UnifiedVpn the
     * service is being restored.
     */
    public static final String EXTRA_RESTORING = "extra:restoring";

    @Nullable
    private UnifiedVpn unifiedVpn;

    @NonNull
    private final VpnRouter vpnRouter = new VpnRouter() {

        @Override
        public boolean bypassSocket(@NonNull ParcelFileDescriptor socket) {
            return bypassSocket(socket.getFd());
        }

        @Override
        public boolean bypassSocket(int socket) {
            return protect(socket);
        }
    };

    @NonNull
    UnifiedVpn delegate() {
        return ObjectHelper.requireNonNull(unifiedVpn);
    }

    /**
     * Builds the delegate only while none exists, so EXTRA_RESTORING on later intents has no
     * effect. The first scheduled executor is shared by the config controller and UnifiedVpn, and
     * a second, separate single-thread scheduled executor is also given to UnifiedVpn.
     */
    private void ensureDelegate(@Nullable Intent intent) {
        if (unifiedVpn == null) {
            boolean serviceRestoring = intent != null && intent.getBooleanExtra(EXTRA_RESTORING, false);
            ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
            VpnConfigController vpnConfigController = new VpnConfigControllerImpl(
                    getApplicationContext(),
                    new ConfigControllerChangeListenerImpl(getApplicationContext()),
                    executor);
            ServicePermissions servicePermissions = new ServicePermissions(this);
            unifiedVpn = new UnifiedVpn(getApplicationContext(),
                    executor,
                    Executors.newSingleThreadScheduledExecutor(),
                    vpnRouter,
                    this,
                    this,
                    this,
                    vpnConfigController,
                    servicePermissions,
                    new ReconnectionPrefsImpl(this),
                    this,
                    serviceRestoring
            );
        }
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId) {
        ensureDelegate(intent);
        delegate().onStartCommand(intent, flags, startId);
        // The restart mode returned to the system comes from the base Service, not from the
        // delegate.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // performSafe skips the call when no start or bind ever created the delegate, so
        // destroying an unused service does not throw.
        performSafe(UnifiedVpn::onDestroy);
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        delegate().onRevoke();
    }

    @NonNull
    @Override
    public IBinder onBind(@Nullable Intent intent) {
        ensureDelegate(intent);
        return delegate().getBinder(intent);
    }

    @Override
    public boolean onUnbind(@Nullable Intent intent) {
        delegate().onUnbind(intent);
        return super.onUnbind(intent);
    }

    @NonNull
    @Override
    public VpnTunParams createVpnTunParams(@NonNull VpnServiceCredentials credentials) {
        // Each call starts from a fresh Builder, and the delegate applies the credentials' app
        // policy of allowed or disallowed apps before it is wrapped in VpnTunParams.
        VpnService.Builder builder = new Builder();
        delegate().applyAllowedOrDisallowedApps(credentials.appPolicy, builder);
        return new VpnTunParams(builder);
    }

    @Nullable
    @Override
    public ParcelFileDescriptor establish(@NonNull VpnTunParams vpnTunParams) throws VpnException {
        return delegate().establish(vpnTunParams);
    }

    @Override
    public int getExistingFd() throws WrongStateException {
        return delegate().getExistingFd();
    }

    @SuppressLint("IconColors")
    @Override
    public void startForeground(@NonNull Notification notificationData) {
        // The notification is always posted under the same fixed id, so repeated calls replace one
        // foreground notification rather than adding new ones.
        startForeground(3333, notificationData);
    }

    @Nullable
    @Override
    public Intent prepareIntent(@NonNull Context context) {
        return prepare(context);
    }

    @Override
    public boolean isAlwaysOnCompat() {
        // isAlwaysOn exists only from API 29 (Q); older devices report false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isAlwaysOn();
        } else {
            return false;
        }
    }

    @Override
    public boolean isLockdownEnabledCompat() {
        // Same API 29 guard as isAlwaysOnCompat; earlier versions report lockdown as disabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return isLockdownEnabled();
        } else {
            return false;
        }
    }

    @Override
    public boolean establishVpnService() throws VpnException {
        return delegate().establishVpnService();
    }

    private void performSafe(@NonNull Consumer<UnifiedVpn> consumer) {
        UnifiedVpn vpn = unifiedVpn;
        if (vpn != null) {
            consumer.accept(vpn);
        }
    }

}
