package app.location;

import app.locationapi.LocationEventSink;

import com.google.android.gms.common.api.internal.w_2;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes source from the response status via w_2.a. Removal notifications are relayed to the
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
        w_2.a(apiResponse.getStatus(), this.source);
    }
}
