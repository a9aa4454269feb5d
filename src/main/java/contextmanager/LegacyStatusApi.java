/*
 * PendingResult-based context status lookup; ContextStatusClient.fetchStatus adapts its
 * ContextStatusResult into a Task of ContextStatusResponse.
 */
package contextmanager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;

import contextstatus.ContextStatusResult;

@Deprecated
public interface LegacyStatusApi {

    @Deprecated
    @NonNull
    com.google.android.gms.common.api.PendingResult<ContextStatusResult> getContextStatus(@NonNull GoogleApiClient client);

}
