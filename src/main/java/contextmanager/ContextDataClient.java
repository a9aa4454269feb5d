/*
 * Task-based client for deleting context data: it connects through ContextManager.API and turns
 * the PendingResult of the legacy dataApi call into a Task.
 */
package contextmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.common.internal.PendingResultUtil;

public class ContextDataClient extends com.google.android.gms.common.api.GoogleApi<ContextManagerOptions> {

    public ContextDataClient(@NonNull Context context, @NonNull ContextManagerOptions options) {

        super(context, ContextManager.API, options, new com.google.android.gms.common.api.internal.ApiExceptionMapper());
        // Records this client's attribution tag on the options. Because setResolvedName keeps only
        // the first value, an options object reused by a second client keeps this tag.
        options.setResolvedName(getContextAttributionTag());

    }

    @NonNull
    public Task<Void> deleteData(@NonNull contextdata.ContextDataRequest request) {
        return PendingResultUtil.toVoidTask(ContextManager.dataApi.deleteContextData(asGoogleApiClient(), request));
    }
}
