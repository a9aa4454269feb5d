/*
 * Status callback that binds one task source to a LocationEventSink. The service's result settles
 * the task, and a removal event is forwarded to the sink.
 */
package app.location;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import locationapi.LocationEventSink;

/**
 * Completes source from the response status via TaskUtil.
 */
final class SetTaskCallback extends StatusCallbackStub {

    final TaskCompletionSource source;
    final LocationEventSink listener;

    SetTaskCallback(TaskCompletionSource source, LocationEventSink listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Removal is passed on to the sink and does not touch the task source.
     */
    public final void onRemoved() {
        this.listener.onRemoved();
    }

    @Override
    public final void onResult(ApiResponse apiResponse) {
        TaskUtil.setResultOrApiException(apiResponse.getStatus(), this.source);
    }
}
