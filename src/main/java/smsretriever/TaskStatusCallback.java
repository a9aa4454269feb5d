/*
 * Completes the task created for startSmsRetriever. onStatus sets a null result when the Status
 * succeeds and fails the task with an ApiException otherwise.
 */
package smsretriever;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class TaskStatusCallback extends SmsRetrieverCallback {

    final TaskCompletionSource taskSource;

    TaskStatusCallback(
            SmsRetrieverClient client,
            TaskCompletionSource taskSource) {
        this.taskSource = taskSource;
    }

    @Override
    public final void onStatus(Status status) {
        TaskUtil.setResultOrApiException(status, taskSource);
    }
}
