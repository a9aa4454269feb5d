/*
 * Binder status callback that completes a task with a preset result: a success status sets that
 * result, and any other status fails the task with an ApiException built from the status.
 */
package app.location;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

final class StatusCompleter extends com.google.android.gms.common.api.internal.IStatusCallback.Stub {

    final Object result;
    final TaskCompletionSource taskSource;

    StatusCompleter(LocationClient client, Object result, TaskCompletionSource taskSource) {
        this.result = result;
        this.taskSource = taskSource;
    }

    @Override
    public final void onResult(Status status) {
        com.google.android.gms.common.api.internal.TaskUtil.setResultOrApiException(status, result, taskSource);
    }
}
