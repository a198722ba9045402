/*
 * Decides VPN consent through AFVpnService.prepareIntent: a null intent means consent is already
 * held, and any intent is the consent screen to show.
 */
package unified.vpn.sdk;

import android.content.Intent;
import android.os.RemoteException;

import androidx.annotation.NonNull;

/**
 * VPN consent of the service.
 */
class ServicePermissions {

    @NonNull
    private final AFVpnService service;

    ServicePermissions(@NonNull AFVpnService service) {
        this.service = service;
    }

    boolean hasVpnPermission() {
        return service.prepareIntent(service) == null;
    }

    void requestVpnPermission(@NonNull IRemoteCompletableCallback callback) {
        Intent intent = service.prepareIntent(service);
        try {
            if (intent == null) {
                callback.onComplete();
            } else {
                // Opening an activity from a service context needs FLAG_ACTIVITY_NEW_TASK. The
                // callback still gets VpnPermissionDeniedException at once, so the client has to
                // ask again after the user answers.
                service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                callback.onError(new ExceptionContainer(new VpnPermissionDeniedException()));
            }
        } catch (RemoteException e) {
            // A RemoteException from the remote callback is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }
}
