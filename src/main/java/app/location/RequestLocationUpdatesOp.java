package app.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

/**
 * Requests location updates on a GoogleApiClient. The status is reported back through
 * FusedLocationImpl.createTask.
 */
final class RequestLocationUpdatesOp extends StatusApiCall {

    final LocationRequest request;
    final com.google.android.gms.common.api.internal.k_2 callback;

    RequestLocationUpdatesOp(FusedLocationImpl provider, GoogleApiClient client, com.google.android.gms.common.api.internal.k_2 callback, LocationRequest request) {
        super(client);
        this.callback = callback;
        this.request = request;
    }

    /**
     * Each call wraps the callback in a new ListenerHolder, so no holder is shared between
     * requests.
     */
    @Override
    protected final void r(com.google.android.gms.common.api.a_2.b_2 client) {
        ((LocationClient) client).requestLocationUpdates(new ListenerHolder(callback),
                this.request,
                FusedLocationImpl.createTask(this));
    }
}
