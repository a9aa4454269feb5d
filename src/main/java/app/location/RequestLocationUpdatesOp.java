/*
 * A GoogleApiClient status call that registers a framework ListenerHolder for a LocationRequest.
 * When run, it casts the client to LocationClient, wraps the holder in this package's
 * ListenerHolder registry and passes a task from FusedLocationImpl.createTask(this).
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;

final class RequestLocationUpdatesOp extends StatusApiCall {

    final LocationRequest request;
    final com.google.android.gms.common.api.internal.ListenerHolder callback;

    RequestLocationUpdatesOp(FusedLocationImpl provider, GoogleApiClient client, com.google.android.gms.common.api.internal.ListenerHolder callback, LocationRequest request) {
        super(client);
        this.callback = callback;
        this.request = request;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
        ((LocationClient) client).requestLocationUpdates(new ListenerHolder(callback),
                this.request,
                FusedLocationImpl.createTask(this));
    }
}
