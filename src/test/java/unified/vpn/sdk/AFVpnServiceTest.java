package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Bundle;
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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AFVpnServiceTest {

    private AFVpnService service;
    private IVpnControlService vpn;

    @Before
    public void setUp() {
        service = Robolectric.setupService(AFVpnService.class);
        vpn = IVpnControlService.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void startNeedsConsentAndIdleState() throws Exception {
        assertTrue(start("de") instanceof VpnPermissionDeniedException);
        assertEquals(VpnState.IDLE, vpn.getState());
        ShadowVpnService.setPrepareResult(null);
        assertNull(start("de"));
        assertEquals(VpnState.CONNECTED, vpn.getState());
        assertEquals("de", vpn.getConnectionStatus().getVirtualLocation());
        assertTrue(start("fr") instanceof WrongStateException);
    }

    private VpnException start(String location) throws Exception {
        Callback callback = new Callback();
        vpn.start(location, "test", new AppPolicy(AppPolicy.MODE_ALL, new ArrayList<>()), new Bundle(), callback);
        return callback.await();
    }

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
}
