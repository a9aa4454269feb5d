/*
 * Calling side of the location service's binder interface. asInterface returns a local
 * ILocationService when the binder lives in this process and wraps it otherwise. Each method
 * builds a parcel with data(), writes its arguments in the service's order, and sends it through
 * transact, which rethrows any remote exception. call serves methods with nothing to read back,
 * while getLastKnownLocation and getCurrentLocation read their reply before recycling it.
 */
package app.location;

import android.app.PendingIntent;
import android.location.Location;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.IStatusCallback;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;

import locationapi.GeofenceRemovalRequest;

/**
 * Calling side of the location service binder: each call writes the interface token and its
 * arguments, runs one transaction and reads the service's exception, if any.
 */
final class LocationServiceProxy implements ILocationService {
    static final String DESCRIPTOR = "com.google.android.gms.location.internal.IGoogleLocationManagerService";

    /**
     * Every transaction is sent to this binder, and asBinder returns it.
     */
    private final IBinder remote;

    private LocationServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    static ILocationService asInterface(IBinder binder) {
        // A null binder gives null rather than a proxy.
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof ILocationService ? (ILocationService) local : new LocationServiceProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    private static Parcel data() {
        Parcel data = Parcel.obtain();
        // The token must come first: the service side checks it against DESCRIPTOR before reading
        // any arguments.
        data.writeInterfaceToken(DESCRIPTOR);
        return data;
    }

    /** Runs one transaction; the caller recycles the reply it gets. */
    private Parcel transact(int code, Parcel data) throws RemoteException {
        // Ownership: data is always recycled here. On success the reply passes to the caller; on
        // failure it is recycled before rethrowing, so neither path leaves a parcel behind.
        Parcel reply = Parcel.obtain();
        try {
            remote.transact(code, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, so a remote
            // failure surfaces here as a local exception.
            reply.readException();
            return reply;
        } catch (RemoteException | RuntimeException e) {
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private void call(int code, Parcel data) throws RemoteException {
        // For calls whose reply carries no value: it is checked for an exception and then recycled
        // at once.
        transact(code, data).recycle();
    }

    @Override
    public void addGeofences(GeofencingRequest request, PendingIntent pendingIntent, PendingIntentCallback callback) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, request);
        ParcelUtil.writeTyped(data, pendingIntent);
        ParcelUtil.writeInterface(data, callback);
        // The arguments go in the order the service reads them: request, then intent, then
        // callback.
        call(57, data);
    }

    @Override
    public void removeGeofences(GeofenceRemovalRequest requestIds, PendingIntent pendingIntent, PendingIntentCallback callback) throws RemoteException {
        Parcel data = data();
        // The service's removal request: field 1 the request ids, 2 the PendingIntent.
        data.writeInt(1);
        int start = SafeParcelWriter.beginObjectHeader(data);
        // A null request or a null id list writes no field 1, so the service gets no ids.
        SafeParcelWriter.writeStringList(data, 1, requestIds == null ? null : requestIds.requestIds, false);
        SafeParcelWriter.writeParcelable(data, 2, pendingIntent, 0, false);
        SafeParcelWriter.finishObjectHeader(data, start);
        ParcelUtil.writeInterface(data, callback);
        call(74, data);
    }

    @Override
    public Location getLastKnownLocation() throws RemoteException {
        // Only the interface token is sent; the reply holds a typed Location, which may be null.
        Parcel reply = transact(7, data());
        try {
            return (Location) ParcelUtil.readTyped(reply, Location.CREATOR);
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void requestLastLocation(LastLocationRequest lastLocationRequest, ILocationStatusCallback cb) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, lastLocationRequest);
        ParcelUtil.writeInterface(data, cb);
        call(82, data);
    }

    @Override
    public ICancelToken getCurrentLocation(CurrentLocationRequest currentLocationRequest, ILocationStatusCallback cb) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, currentLocationRequest);
        ParcelUtil.writeInterface(data, cb);
        // Unlike call, this keeps the reply in order to read the cancel token binder the service
        // returns.
        Parcel reply = transact(87, data);
        try {
            // A null binder yields a null token, which LocationClient checks before forwarding
            // cancellation.
            return ICancelToken.Stub.asInterface(reply.readStrongBinder());
        } finally {
            reply.recycle();
        }
    }

    @Override
    public void requestLocationUpdates(LocationListenerHolder listenerHolder, LocationRequest request, IStatusCallback statusCallback) throws RemoteException {
        Parcel data = data();
        // Holder, then request, then callback: the holder's binder and tag are how the service
        // sends updates back to the owner.
        ParcelUtil.writeTyped(data, listenerHolder);
        ParcelUtil.writeTyped(data, request);
        ParcelUtil.writeInterface(data, statusCallback);
        call(88, data);
    }

    @Override
    public void flushLocations(LocationListenerHolder listenerHolder, IStatusCallback flushCallback) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, listenerHolder);
        ParcelUtil.writeInterface(data, flushCallback);
        // Takes a registration's holder and a separate callback that receives the flush result.
        call(89, data);
    }

    @Override
    public void removeLocationUpdatesLegacy(LocationCallbackHolder locationCallbackHolder) throws RemoteException {
        Parcel data = data();
        // Only the holder is sent; its callback binder carries the result instead of a separate
        // argument.
        ParcelUtil.writeTyped(data, locationCallbackHolder);
        call(59, data);
    }

    @Override
    public void requestActivityUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent, IStatusCallback statusCallback) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, request);
        ParcelUtil.writeTyped(data, pendingIntent);
        ParcelUtil.writeInterface(data, statusCallback);
        // The updates themselves go to pendingIntent, and statusCallback gets the request's
        // status.
        call(72, data);
    }

    @Override
    public void removeActivityUpdates(PendingIntent pendingIntent, IStatusCallback statusCallback) throws RemoteException {
        Parcel data = data();
        ParcelUtil.writeTyped(data, pendingIntent);
        ParcelUtil.writeInterface(data, statusCallback);
        // The PendingIntent identifies the registration to remove, and statusCallback reports the
        // outcome.
        call(73, data);
    }
}
