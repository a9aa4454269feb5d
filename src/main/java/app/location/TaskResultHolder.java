/*
 * Adapts a TaskCompletionSource to the ResultHolder interface, so that status replies from the
 * service land on the caller's Task. RequestActivityUpdatesExecutor wraps it in a StatusCallback.
 */
package app.location;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes a Void task from a service status: success completes it, any other status fails it
 * with an ApiException carrying that status.
 */
final class TaskResultHolder implements BaseImplementation.ResultHolder<Status> {
    final TaskCompletionSource<Void> taskSource;

    TaskResultHolder(TaskCompletionSource<Void> taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public void setResult(Status status) {
        TaskUtil.setResultOrApiException(status, taskSource);
    }

    @Override
    public void setFailedResult(Status status) {
        // A failed result always fails the task, even when the status it carries reads as success.
        taskSource.setException(new ApiException(status));
    }
}
