/*
 * Fans VPN events out to remote clients through four RemoteCallbackLists: traffic, state, server
 * messages and data callbacks. StateHolder keeps the latest state and traffic counters, so a newly
 * registered state or traffic listener is sent the current snapshot at once. Message and
 * data-callback listeners only see later events. Each broadcast method is synchronized because a
 * RemoteCallbackList allows one beginBroadcast/finishBroadcast pass at a time. Each one also
 * catches RemoteException per listener, so one failing client does not stop delivery to the rest.
 */
package unified.vpn.sdk;

import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import androidx.annotation.NonNull;

class ClientNotifier {

    @NonNull
    private final RemoteCallbackList<IRemoteTrafficListener> trafficListeners = new RemoteCallbackList<>();
    @NonNull
    private final RemoteCallbackList<IRemoteVpnStateListener> stateListeners = new RemoteCallbackList<>();
    @NonNull
    private final RemoteCallbackList<IRemoteServerMessageListener> messageListeners = new RemoteCallbackList<>();
    @NonNull
    private final RemoteCallbackList<IRemoteVpnDataCallback> callbackListeners = new RemoteCallbackList<>();
    @NonNull
    private final StateHolder stateHolder;
    @NonNull
    private final Logger logger;


    public ClientNotifier(@NonNull Logger logger,
                          @NonNull StateHolder stateHolder) {
        this.logger = logger;
        this.stateHolder = stateHolder;
    }

    /**
     * Registers first, then pushes the current state, so the client starts from a known value. A
     * RemoteException on that push is only logged, and the registration stays in place.
     */
    public void listenVpnState(@NonNull IRemoteVpnStateListener stateListener) {
        stateListeners.register(stateListener);
        try {
            stateListener.vpnStateChanged(stateHolder.getState());
        } catch (RemoteException ex) {
            logger.error(ex);
        }
    }

    /**
     * Replays the stored transmitted and received byte counts to the new listener right after
     * registering it.
     */
    public void listenTraffic(@NonNull IRemoteTrafficListener trafficListener) {
        trafficListeners.register(trafficListener);
        try {
            TrafficStats trafficStats = stateHolder.getTrafficStats();
            trafficListener.onTrafficUpdate(trafficStats.getBytesTx(), trafficStats.getBytesRx());
        } catch (RemoteException ex) {
            logger.error(ex);
        }
    }

    public void listenMessages(@NonNull IRemoteServerMessageListener messageListener) {
        messageListeners.register(messageListener);
    }

    public void listenVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) {
        callbackListeners.register(vpnCallback);
    }

    public void removeVpnStateListener(@NonNull IRemoteVpnStateListener stateListener) {
        stateListeners.unregister(stateListener);
    }

    public void removeTrafficListener(@NonNull IRemoteTrafficListener trafficListener) {
        trafficListeners.unregister(trafficListener);
    }

    public void removeMessageListener(@NonNull IRemoteServerMessageListener messageListener) {
        messageListeners.unregister(messageListener);
    }

    public void removeVpnCallback(@NonNull IRemoteVpnDataCallback vpnCallback) {
        callbackListeners.unregister(vpnCallback);
    }

    /**
     * Stores the counters in StateHolder before broadcasting, so a listener registered later
     * starts from these values. Example: onTrafficUpdate(100, 250) saves tx=100 and rx=250, then
     * sends the same pair to every registered traffic listener.
     */
    public synchronized void onTrafficUpdate(long tx, long rx) {
        stateHolder.updateTraffic(tx, rx);
        int count = trafficListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                trafficListeners.getBroadcastItem(i)
                        .onTrafficUpdate(tx, rx);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                logger.error(e);
            }
        }
        // finishBroadcast must follow every beginBroadcast. It is still reached when listeners
        // fail, because each RemoteException is caught inside the loop.
        trafficListeners.finishBroadcast();
    }

    public synchronized void onServerMessage(@NonNull String message) {
        int count = messageListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                messageListeners.getBroadcastItem(i)
                        .onServerMessage(message);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                logger.error(e);
            }
        }
        messageListeners.finishBroadcast();
    }

    /**
     * Each listener receives its own ExceptionContainer wrapping the same VpnException, which
     * crosses the process boundary in serialized form.
     */
    public synchronized void notifyVpnError(@NonNull VpnException handledException) {
        int count = stateListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                stateListeners.getBroadcastItem(i)
                        .vpnError(new ExceptionContainer(handledException));
            } catch (RemoteException re) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                logger.error(re);
            }
        }
        stateListeners.finishBroadcast();
    }

    /**
     * This only broadcasts; unlike onTrafficUpdate, it leaves StateHolder unchanged.
     */
    public synchronized void notifyStateChanged(@NonNull VpnState state) {
        int count = stateListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                stateListeners.getBroadcastItem(i)
                        .vpnStateChanged(state);
            } catch (RemoteException e) {
                // The RemoteCallbackList will take care of removing
                // the dead object for us.
                logger.error(e);
            }
        }
        stateListeners.finishBroadcast();
    }

    /**
     * The argument is wrapped in one Bundle under the key "arg", shared by all listeners, so
     * receivers must read it back with that key.
     */
    public synchronized void onVpnCall(@NonNull Parcelable argument) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("arg", argument);
        int count = callbackListeners.beginBroadcast();
        for (int i = 0; i < count; i++) {
            try {
                callbackListeners.getBroadcastItem(i)
                        .onVpnCall(bundle);
            } catch (RemoteException e) {
                logger.error(e);
            }
        }
        callbackListeners.finishBroadcast();
    }

}
