/*
 * A RemoteCall that, once the client is connected, hands one ActivityTransitionRequest and its
 * PendingIntent to the service. It wires the service's status reply to the caller's task.
 */
package app.location;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;
import com.google.android.gms.common.api.internal.StatusCallback;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Requests activity transition updates for one PendingIntent. The status completes the caller's
 * task, as in ActivityUpdatesExecutor.
 */
final class RequestActivityUpdatesExecutor implements RemoteCall {
    final ActivityTransitionRequest request;
    final PendingIntent pendingIntent;

    RequestActivityUpdatesExecutor(ActivityTransitionRequest request, PendingIntent pendingIntent) {
        this.request = request;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void accept(Object client, Object taskSource) throws RemoteException {
        // The task source is wrapped twice: the service calls StatusCallback with a Status, and
        // TaskResultHolder turns that Status into task success or an ApiException. The client must
        // be a ServiceImpl, or the cast throws ClassCastException.
        StatusCallback statusCallback = new StatusCallback(new TaskResultHolder((TaskCompletionSource) taskSource));
        ((ServiceImpl) client).getService().requestActivityUpdates(request, pendingIntent, statusCallback);
    }
}
