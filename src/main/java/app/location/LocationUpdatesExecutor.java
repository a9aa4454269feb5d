package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Forwards the listener registry, the request and the task source to
 * LocationClient.requestLocationUpdates.
 */
public final class LocationUpdatesExecutor implements RemoteCall {

    public final ListenerRegistry listener;
    public final LocationRequest request;

    public LocationUpdatesExecutor(ListenerRegistry listenerKey, LocationRequest locationRequest) {
        this.listener = listenerKey;
        this.request = locationRequest;
    }

    /**
     * client must be a LocationClient and obj a TaskCompletionSource, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object client, Object obj) throws RemoteException {
        com.google.android.gms.common.api.Api api = LocationServices.API;
        ((LocationClient) client).requestLocationUpdates(
                this.listener,
                this.request,
                (TaskCompletionSource) obj
        );
    }
}
