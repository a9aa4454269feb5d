/*
 * Task-based counterpart of statusApi: it connects through ContextManager.API and converts the
 * legacy PendingResult into a Task.
 */
package contextmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.internal.PendingResultUtil;
import contextstatus.ContextStatusResponse;

public class ContextStatusClient extends com.google.android.gms.common.api.GoogleApi<ContextManagerOptions> {

    public ContextStatusClient(@NonNull Context context, @NonNull ContextManagerOptions options) {

        super(context, ContextManager.API, options, new com.google.android.gms.common.api.internal.ApiExceptionMapper());
        options.setResolvedName(getContextAttributionTag());

    }

    @NonNull
    public Task<ContextStatusResponse> fetchStatus() {
        // A new ContextStatusResponse is created on each call, so separate fetches never share the
        // response object that wraps the ContextStatusResult.
        return PendingResultUtil.toResponseTask(ContextManager.statusApi.getContextStatus(asGoogleApiClient()), new ContextStatusResponse());
    }
}
