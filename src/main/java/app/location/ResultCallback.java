package app.location;

import com.google.android.gms.common.api.internal.w_2;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Passes the response status, key and task source on to w_2.b. Removal notifications are ignored.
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
        w_2.b(apiResponse.getStatus(), key, this.taskSource);
    }
}
