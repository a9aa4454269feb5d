package app.location;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Passes the response status, key and task source on to TaskUtil. Removal notifications are ignored.
 */
final class ResultCallback extends StatusCallbackStub {

    final Object key;
    final TaskCompletionSource taskSource;

    ResultCallback(Object key, TaskCompletionSource taskSource) {
        this.key = key;
        this.taskSource = taskSource;
    }

    @Override
    public final void onRemoved() { }

    @Override
    public final void onResult(ApiResponse apiResponse) {
        TaskUtil.setResultOrApiException(apiResponse.getStatus(), key, this.taskSource);
    }
}
