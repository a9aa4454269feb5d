package app.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;

import com.google.android.gms.location.LocationRequest;

import common.CancelToken;
import locationapi.ActivityTransitionRequest;
import locationapi.CurrentLocationRequest;
import locationapi.GeofenceRemovalRequest;
import locationapi.LastLocationRequest;

/**
 * Most calls report status through their callback argument. Only getLastKnownLocation and
 * getCurrentLocation return a value directly.
 */
public interface ILocationService extends IInterface {
    void addGeofences(PendingIntent request, PendingIntentCallback callback, String tag);
    void removeGeofences(GeofenceRemovalRequest requestIds, PendingIntent pendingIntent, PendingIntentCallback callback);

    @Deprecated
    Location getLastKnownLocation();

    @Deprecated
    void requestLastLocation(LastLocationRequest lastLocationRequest, ILocationStatusCallback cb);

    @Deprecated
    CancelToken getCurrentLocation(CurrentLocationRequest currentLocationRequest, ILocationStatusCallback cb);

    /**
     * Location updates and flushes go to the same listener holder. The h_2 argument receives the
     * status for that one call.
     */
    void requestLocationUpdates(LocationListenerHolder listenerHolder, LocationRequest request, com.google.android.gms.common.api.internal.h_2 statusCallback);
    void flushLocations(LocationListenerHolder listenerHolder, com.google.android.gms.common.api.internal.h_2 flushCallback);

    @Deprecated
    void removeLocationUpdatesLegacy(LocationCallbackHolder locationCallbackHolder);

    /**
     * Activity updates are keyed by the PendingIntent, so a removal must pass the same intent that
     * was used to request them.
     */
    void requestActivityUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent, com.google.android.gms.common.api.internal.h_2 statusCallback);
    void removeActivityUpdates(PendingIntent pendingIntent, com.google.android.gms.common.api.internal.h_2 statusCallback);
}
