/*
 * Completes a task from geofence replies. Each of the three callbacks maps the code through
 * GeofenceStatusCodes.zza and wraps it in a Status. A success status then sets a null result, and
 * any other status fails the task with an ApiException.
 */
package app.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.tasks.TaskCompletionSource;

final class StatusResultCallback extends PendingIntentCallbackStub {

    final TaskCompletionSource taskSource;

    StatusResultCallback(TaskCompletionSource source) {
        taskSource = source;
    }

    @Override
    public final void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // Only the status code is used, after mapping through GeofenceStatusCodes.zza (unknown codes become 13, ERROR). The request ids
        // are ignored.
        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)), taskSource);
    }

    @Override
    public final void onRemoveGeofencesResult(int statusCode, String[] geofenceRequestIds) {
        // As when adding, the request ids are dropped and only the mapped status reaches the task.
        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)), taskSource);
    }

    @Override
    public final void onPendingIntentResult(int statusCode, PendingIntent geofencePendingIntent) {
        // The returned PendingIntent is not passed on; only the status completes the task.
        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(new Status(GeofenceStatusCodes.zza(statusCode)), taskSource);
    }
}
