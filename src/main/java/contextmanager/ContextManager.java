package contextmanager;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.internal.contextmanager.q0_2;
import com.google.android.gms.internal.contextmanager.u_2;

/**
 * Entry points for the context manager API and its data and status clients.
 */
public final class ContextManager {

    @Deprecated
    @NonNull
    public static final com.google.android.gms.common.api.a_2<ContextManagerOptions> API;

    @Deprecated
    @NonNull
    public static final LegacyDataApi dataApi = new u_2();

    @Deprecated
    @NonNull
    public static final LegacyStatusApi statusApi = new com.google.android.gms.internal.contextmanager.e_2();

    @NonNull
    public static final com.google.android.gms.common.api.a_2.g_2<q0_2> CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<>();

    private static final com.google.android.gms.common.api.a_2.a_3<q0_2, ContextManagerOptions> CLIENT_BUILDER = new ContextClientBuilder();

    @NonNull
    public static ContextDataClient createDataClient(@NonNull Context context) {
        // Each call builds fresh options from the package name, so clients created from contexts
        // of the same package get equal options.
        return new ContextDataClient(context, ContextManagerOptions.forPackageName(context.getPackageName()));
    }

    @NonNull
    public static ContextStatusClient createStatusClient(@NonNull Context context) {
        return new ContextStatusClient(
                context, ContextManagerOptions.forPackageName(context.getPackageName()));
    }

    static {
        // Static initializers run in textual order, so CLIENT_BUILDER and CLIENT_KEY are already
        // set when API is built here, even though API is declared first.
        API = new com.google.android.gms.common.api.a_2<>("ContextManager.API",
                CLIENT_BUILDER,
                CLIENT_KEY);
    }
}
