package app.location;

import com.google.android.gms.common.api.internal.q_2;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Forwards the listener key, the request and the task source to
 * LocationClient.requestLocationUpdates.
 */
public final class LocationUpdatesExecutor implements q_2 {

    public final ListenerKey listener;
    public final LocationRequest request;

    public LocationUpdatesExecutor(ListenerKey listenerKey, LocationRequest locationRequest) {
        this.listener = listenerKey;
        this.request = locationRequest;
    }

    /**
     * client must be a LocationClient and obj a TaskCompletionSource, otherwise the casts throw
     * ClassCastException.
     */
    @Override
    public final void a(Object client, Object obj) {
        com.google.android.gms.common.api.a_2 api = LocationServices.API;
        ((LocationClient) client).requestLocationUpdates(
                this.listener,
                this.request,
                (TaskCompletionSource) obj
        );
    }
}
