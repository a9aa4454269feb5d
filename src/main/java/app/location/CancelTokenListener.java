/*
 * When a cancellation token fires, removes the location updates registered under one listener key
 * from the LocationClient given at construction.
 */
package app.location;

import android.os.RemoteException;

import com.google.android.gms.tasks.OnTokenCanceledListener;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class CancelTokenListener implements OnTokenCanceledListener {

    public final LocationClient client;
    public final com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey listenerKey;

    public CancelTokenListener(LocationClient client, com.google.android.gms.common.api.internal.ListenerHolder.ListenerKey listenerKey) {
        this.client = client;
        this.listenerKey = listenerKey;
    }

    @Override
    public final void onCanceled() {
        try {
            // Lets the compiler accept the RemoteException handler.
            if (false) {
                throw (RemoteException) null;
            }
            // A fresh TaskCompletionSource is passed and not kept, so the removal's outcome goes
            // unobserved, and any RemoteException is dropped.
            client.removeLocationUpdates(listenerKey, true, new TaskCompletionSource<>());
        } catch(RemoteException ignored) {}
    }
}
