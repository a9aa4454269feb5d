/*
 * A GoogleApiClient status call that removes updates for one LocationListener. When run, it casts
 * the connected client to LocationClient and removes by a key built from the listener and the
 * LocationListener simple name. The result goes through FusedLocationImpl.createTask(this).
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;

final class RemoveLocationOp extends StatusApiCall {

    final LocationListener listener;

    RemoveLocationOp(FusedLocationImpl provider, GoogleApiClient client, LocationListener listener) {
        super(client);
        this.listener = listener;
    }

    @Override
    protected final void doExecute(com.google.android.gms.common.api.Api.AnyClient client) throws RemoteException {
        ((LocationClient) client).removeLocationUpdates(
                com.google.android.gms.common.api.internal.ListenerHolders.createListenerKey(listener, LocationListener.class.getSimpleName()), true,
                FusedLocationImpl.createTask(this));
    }
}
