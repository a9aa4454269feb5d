package app.location;

import com.google.android.gms.common.api.GoogleApiClient;

import locationapi.LocationListener;

/**
 * Removes the updates of a LocationListener. The status is reported back through
 * FusedLocationImpl.createTask.
 */
final class RemoveLocationOp extends StatusApiCall {

    final LocationListener listener;

    RemoveLocationOp(FusedLocationImpl provider, GoogleApiClient client, LocationListener listener) {
        super(client);
        this.listener = listener;
    }

    /**
     * The listener is passed under the LocationListener simple name, so the tag must match the one
     * used when it was added.
     */
    @Override
    protected final void r(com.google.android.gms.common.api.a_2.b_2 client) {
        ((LocationClient) client).removeLocationUpdates(
                com.google.android.gms.common.api.internal.l_2.c(listener, LocationListener.class.getSimpleName()), true,
                FusedLocationImpl.createTask(this));
    }
}
