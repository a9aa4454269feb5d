package app.location;

import android.app.PendingIntent;

import com.google.android.gms.tasks.TaskCompletionSource;

import common.Preconditions;

/**
 * Removes activity updates for one PendingIntent. The status completes the caller's task.
 */
public final class ActivityUpdatesExecutor implements com.google.android.gms.common.api.internal.q_2 {

    public final PendingIntent pendingIntent;

    public ActivityUpdatesExecutor(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    @Override
    public final void a(Object context, Object taskSource) {
        PendingIntent pendingIntent = this.pendingIntent;
        ServiceImpl apiClient = (ServiceImpl) context;
        TaskCompletionSource source = (TaskCompletionSource) taskSource;
        com.google.android.gms.common.api.a_2 activityRecognitionApi = ActivityRecognitionClient.ACTIVITY_RECOGNITION_API;
        TaskResultHolder resultHolder = new TaskResultHolder(source);

        Preconditions.checkNotNull(resultHolder, "ResultHolder not provided.");
        // The task's source is wrapped twice, in TaskResultHolder and then s_2, so that the
        // service's status callback can reach it.
        com.google.android.gms.common.api.internal.s_2 statusCallback = new com.google.android.gms.common.api.internal.s_2(resultHolder);
        ((ILocationService) apiClient.getService()).removeActivityUpdates(pendingIntent, statusCallback);
    }
}
