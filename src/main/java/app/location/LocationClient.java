/*
 * GmsClient for the Play services location service. It connects through the start-service action,
 * wraps the binder in LocationServiceProxy, and offers last, current and continuous location
 * requests whose results complete a TaskCompletionSource. Continuous updates are tracked in a map
 * from each listener key to the LocationListenerOwner binder that the service calls back.
 * requestLocationUpdates fills that map and removeLocationUpdates empties it, both under the map's
 * lock. Every method that reaches getService() needs the client to be connected.
 */
package app.location;

import android.content.Context;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.ICancelToken;
import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LastLocationRequest;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

/**
 * Connection to the Play services location service. Each listener registered for updates keeps one
 * LocationListenerOwner, found by its key, until it is removed.
 */
public class LocationClient extends GmsClient<ILocationService> {
    /**
     * Guarded by its own monitor. It holds one owner per key, so a repeated request reuses that
     * owner's binder instead of creating a second one.
     */
    private final Map<ListenerHolder.ListenerKey, LocationListenerOwner> listeners = new HashMap<>();

    public LocationClient(Context context, Looper looper, ClientSettings clientSettings,
                          ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 23, clientSettings, connectionCallbacks, connectionFailedListener);
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.location.internal.GoogleLocationManagerService.START";
    }

    @Override
    protected final String getServiceDescriptor() {
        return LocationServiceProxy.DESCRIPTOR;
    }

    @Override
    protected final ILocationService createServiceInterface(IBinder binder) {
        // A binder from the same process is used directly; a remote one gets a proxy.
        return LocationServiceProxy.asInterface(binder);
    }

    @Override
    public final int getMinApkVersion() {
        return 11717000;
    }

    final void getLastLocation(LastLocationRequest request, TaskCompletionSource taskSource) throws RemoteException {
        // The callback is wired to taskSource, so the task completes when the service answers.
        getService().requestLastLocation(request, new LocationStatusResultCallback(this, taskSource));
    }

    final void getCurrentLocation(CurrentLocationRequest request, CancellationToken token,
                                  TaskCompletionSource taskSource) throws RemoteException {
        // The service may return a cancel token; cancellation is forwarded only when both this
        // token and the caller's token exist.
        ICancelToken cancelToken = getService().getCurrentLocation(request, new LocationStatusResultCallback(this, taskSource));
        if (token != null && cancelToken != null) {
            token.onCanceledRequested(() -> {
                try {
                    // A RemoteException while cancelling is swallowed, so a failed remote cancel
                    // doesn't throw back into the caller's cancellation.
                    cancelToken.cancel();
                } catch (RemoteException ignored) {}
            });
        }
    }

    final void requestLocationUpdates(ListenerRegistry registry, LocationRequest request,
                                      TaskCompletionSource taskSource) throws RemoteException {
        ListenerHolder.ListenerKey key = registry.getListenerHolder().getListenerKey();
        LocationListenerOwner owner;
        // Lookup and insert run under one lock, so two concurrent requests for the same key cannot
        // create two owners.
        synchronized (listeners) {
            owner = listeners.get(key);
            if (owner == null) {
                owner = new LocationListenerOwner(registry);
                listeners.put(key, owner);
            } else {
                // A listener requested again keeps its owner; only the holder it notifies changes.
                LocationListenerOwner.registryOf(owner).register(registry.getListenerHolder());
            }
        }
        // The service is asked again even for a known key. The key's id string becomes the
        // holder's tag, and StatusCompleter completes taskSource with the outcome.
        getService().requestLocationUpdates(new LocationListenerHolder(owner, key.toIdString()), request,
                new StatusCompleter(this, null, taskSource));
    }

    /**
     * An unknown key completes the task with false. With removeFromService false the service is not
     * told (it drops a one-shot request itself) and the owner is released here.
     */
    final void removeLocationUpdates(ListenerHolder.ListenerKey key, boolean removeFromService,
                                     TaskCompletionSource taskSource) throws RemoteException {
        LocationListenerOwner owner;
        synchronized (listeners) {
            // The key is removed from the map first, so a second removal of the same key finds
            // nothing and completes with false.
            owner = listeners.remove(key);
        }
        if (owner == null) {
            taskSource.trySetResult(Boolean.FALSE);
        } else if (removeFromService) {
            // The service is told to drop the owner's binder; NotifyCallback, given both
            // taskSource and the owner, completes the task.
            getService().removeLocationUpdatesLegacy(new LocationCallbackHolder(owner, new NotifyCallback(taskSource, owner)));
        } else {
            // With no service call, the owner notifies its listener holder of the release right
            // away, then the task succeeds with true.
            owner.onRemoved();
            taskSource.trySetResult(Boolean.TRUE);
        }
    }
}
