/*
 * Status callback that pairs one TaskCompletionSource with a LocationEventSink. The service's
 * result settles the task, and a removal event goes to the sink without touching the task.
 */
package app.location;

import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

import locationapi.LocationEventSink;

/**
 * Completes source from the response status via TaskUtil. Removal notifications are relayed to the
 * LocationEventSink.
 */
final class NotifyCallback extends StatusCallbackStub {

    final TaskCompletionSource source;
    final LocationEventSink listener;

    NotifyCallback(TaskCompletionSource source, LocationEventSink listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public final void onRemoved() {
        this.listener.onRemoved();
    }

    @Override
    public final void onResult(ApiResponse apiResponse) {
        // setResultOrApiException completes the source with a null result for a successful status,
        // and otherwise with an ApiException carrying the status.
        TaskUtil.setResultOrApiException(apiResponse.getStatus(), this.source);
    }
}
