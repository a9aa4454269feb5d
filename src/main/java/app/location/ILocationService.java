/*
 * Declares the remote location service's calls. Geofence calls reply through a
 * PendingIntentCallback, and activity-update, location-update and flush calls reply through an
 * IStatusCallback. The deprecated last-location and current-location calls use an
 * ILocationStatusCallback, which carries a Status with a Location. Each method throws
 * RemoteException when the binder call fails.
 */
package app.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;

import locationapi.GeofenceRemovalRequest;

public interface ILocationService extends IInterface {
    void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, PendingIntentCallback callback) throws RemoteException;
    void removeGeofences(GeofenceRemovalRequest requestIds, PendingIntent pendingIntent, PendingIntentCallback callback) throws RemoteException;

    @Deprecated
    Location getLastKnownLocation() throws RemoteException;

    @Deprecated
    void requestLastLocation(LastLocationRequest lastLocationRequest, ILocationStatusCallback cb) throws RemoteException;

    /**
     * Returns an ICancelToken for the pending request alongside the callback.
     */
    @Deprecated
    ICancelToken getCurrentLocation(CurrentLocationRequest currentLocationRequest, ILocationStatusCallback cb) throws RemoteException;

    /**
     * Location updates and flushes go to the same listener holder. The IStatusCallback argument receives the
     * status for that one call.
     */
    void requestLocationUpdates(LocationListenerHolder listenerHolder, LocationRequest request, IStatusCallback statusCallback) throws RemoteException;
    void flushLocations(LocationListenerHolder listenerHolder, IStatusCallback flushCallback) throws RemoteException;

    @Deprecated
    void removeLocationUpdatesLegacy(LocationCallbackHolder locationCallbackHolder) throws RemoteException;

    void requestActivityUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent, IStatusCallback statusCallback) throws RemoteException;
    /**
     * Activity updates are keyed by the PendingIntent, so removal passes only that intent, as
     * ActivityUpdatesExecutor does.
     */
    void removeActivityUpdates(PendingIntent pendingIntent, IStatusCallback statusCallback) throws RemoteException;
}
