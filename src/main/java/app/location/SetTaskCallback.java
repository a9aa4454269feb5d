package app.location;

import app.locationapi.ClearableListener;

import com.google.android.gms.common.api.internal.w_2;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Completes source from the response status via w_2.a.
 */
final class SetTaskCallback extends StatusCallbackStub {

    final TaskCompletionSource source;
    final ClearableListener listener;

    SetTaskCallback(TaskCompletionSource source, ClearableListener listener) {
        this.source = source;
        this.listener = listener;
    }

    /**
     * Removal is relayed to the listener.
     */
    public final void onRemoved() {
        this.listener.onRemoved();
    }

    @Override
    public final void onResult(ApiResponse apiResponse) {
        w_2.a(apiResponse.getStatus(), this.source);
    }
}
