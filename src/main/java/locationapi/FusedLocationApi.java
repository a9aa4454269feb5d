/*
 * Declares the GoogleApiClient-based fused location calls: a direct last-location read, plus
 * listener registration and removal that answer with a PendingResult of Status.
 */
package locationapi;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

/**
 * The part of the legacy fused location API that app.location.FusedLocationImpl implements.
 */
public interface FusedLocationApi {
    Location getLastLocation(GoogleApiClient client);

    PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    /**
     * Takes no request, so the registration is identified by the listener object passed to
     * requestLocationUpdates.
     */
    PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener);
}
