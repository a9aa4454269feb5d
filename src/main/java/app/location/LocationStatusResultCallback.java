/*
 * Completes a task from a location status reply: a success status sets the Location as the result,
 * and any other status fails the task with an ApiException.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class LocationStatusResultCallback extends LocationStatusStub {

    final TaskCompletionSource taskSource;

    LocationStatusResultCallback(LocationClient client, TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onLocationStatus(Status status, Location location) {
        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(status, location, taskSource);
    }
}
