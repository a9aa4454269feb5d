/*
 * Carries out a remote removal of activity updates for one PendingIntent. accept casts the
 * connected client to ServiceImpl and the task source to TaskCompletionSource. It wraps that
 * source so the service's status reply can complete the task, then calls removeActivityUpdates on
 * the ILocationService.
 */
package app.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.tasks.TaskCompletionSource;

import com.google.android.gms.common.internal.Preconditions;

public final class ActivityUpdatesExecutor implements com.google.android.gms.common.api.internal.RemoteCall {

    public final PendingIntent pendingIntent;

    public ActivityUpdatesExecutor(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void accept(Object client, Object taskSource) throws RemoteException {
        PendingIntent pendingIntent = this.pendingIntent;
        // Both casts assume the framework passes a ServiceImpl and a TaskCompletionSource; any
        // other type throws ClassCastException.
        ServiceImpl apiClient = (ServiceImpl) client;
        TaskCompletionSource source = (TaskCompletionSource) taskSource;
        TaskResultHolder resultHolder = new TaskResultHolder(source);

        Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
        // The task's source is wrapped twice, in TaskResultHolder and then StatusCallback, so that the
        // service's status callback can reach it.
        com.google.android.gms.common.api.internal.StatusCallback statusCallback = new com.google.android.gms.common.api.internal.StatusCallback(resultHolder);
        ((ILocationService) apiClient.getService()).removeActivityUpdates(pendingIntent, statusCallback);
    }
}
