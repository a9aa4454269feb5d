/*
 * Serves a one-shot location request. The first result completes the task with its last Location,
 * and then this callback is unregistered from the client.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationResultCallback extends LocationCallback {

    final LocationClient client;
    final TaskCompletionSource taskSource;

    LocationResultCallback(LocationClient client, TaskCompletionSource taskSource) {
        this.client = client;
        this.taskSource = taskSource;
    }

    @Override
    public final void onLocationResult(LocationResult result) {
        // trySetResult ignores any later result once the task is done.
        taskSource.trySetResult(result.getLastLocation());

        try {
            // Lets the compiler accept the RemoteException handler.
            if (false) {
                throw (RemoteException) null;
            }
            // The key is built from this callback and the tag GetCurrentLocation, so it must match
            // the key used at registration; the removal's own task and any RemoteException are
            // ignored.
            client.removeLocationUpdates(com.google.android.gms.common.api.internal.ListenerHolders.createListenerKey(this, "GetCurrentLocation"), false,
                    new TaskCompletionSource<>());
        } catch(RemoteException ignored) {}
    }
}
