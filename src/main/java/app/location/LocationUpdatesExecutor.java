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

    public final ListenerRegistry registry;
    public final LocationRequest request;

    public LocationUpdatesExecutor(ListenerRegistry registry, LocationRequest locationRequest) {
        this.registry = registry;
        this.request = locationRequest;
    }

    /**
     * client must be a LocationClient and taskSource a TaskCompletionSource, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        ((LocationClient) client).requestLocationUpdates(
                this.registry,
                this.request,
                (TaskCompletionSource) taskSource
        );
    }
}
