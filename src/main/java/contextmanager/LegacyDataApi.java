/*
 * PendingResult-based deletion of context data through a connected GoogleApiClient;
 * ContextDataClient.deleteData turns its Status into a Task<Void>.
 */
package contextmanager;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

@Deprecated
public interface LegacyDataApi {

    @Deprecated
    @NonNull
    com.google.android.gms.common.api.PendingResult<Status> deleteContextData(@NonNull GoogleApiClient client, @NonNull contextdata.ContextDataRequest request);
}
