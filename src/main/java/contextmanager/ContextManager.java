/*
 * Holds the static wiring of the context manager API. A client key and a client builder form API,
 * which ContextDataClient and ContextStatusClient connect through, while the deprecated dataApi
 * and statusApi objects perform the actual calls. Each factory method builds fresh options from
 * the caller's package name, so every client gets its own options object.
 */
package contextmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.awareness.contextmanager.ContextManagerClient;
import com.google.android.gms.awareness.contextmanager.ContextManagerDataApi;
import com.google.android.gms.awareness.contextmanager.ContextManagerStatusApi;

/**
 * Entry points for the context manager API and its data and status clients.
 */
public final class ContextManager {

    @Deprecated
    @NonNull
    public static final com.google.android.gms.common.api.Api<ContextManagerOptions> API;

    @Deprecated
    @NonNull
    public static final LegacyDataApi dataApi = new ContextManagerDataApi();

    @Deprecated
    @NonNull
    public static final LegacyStatusApi statusApi = new ContextManagerStatusApi();

    @NonNull
    public static final com.google.android.gms.common.api.Api.ClientKey<ContextManagerClient> CLIENT_KEY = new com.google.android.gms.common.api.Api.ClientKey<>();

    private static final com.google.android.gms.common.api.Api.AbstractClientBuilder<ContextManagerClient, ContextManagerOptions> CLIENT_BUILDER = new ContextClientBuilder();

    @NonNull
    public static ContextDataClient createDataClient(@NonNull Context context) {
        return new ContextDataClient(context, ContextManagerOptions.forPackageName(context.getPackageName()));
    }

    @NonNull
    public static ContextStatusClient createStatusClient(@NonNull Context context) {
        return new ContextStatusClient(
                context, ContextManagerOptions.forPackageName(context.getPackageName()));
    }

    static {
        // This runs after CLIENT_BUILDER and CLIENT_KEY are assigned because static initializers
        // run in textual order. Moving this block above those fields would build API with a null
        // builder and key.
        API = new com.google.android.gms.common.api.Api<>("ContextManager.API",
                CLIENT_BUILDER,
                CLIENT_KEY);
    }
}
