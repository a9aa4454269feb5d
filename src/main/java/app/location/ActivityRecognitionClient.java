package app.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import locationapi.ActivityTransitionRequest;

/**
 * Client for the activity recognition API; it also implements
 * locationapi.ActivityRecognitionClient, so callers of that interface get this class.
 */
public final class ActivityRecognitionClient extends com.google.android.gms.common.api.e_2
        implements locationapi.ActivityRecognitionClient {

    /**
     * This key is passed into ACTIVITY_RECOGNITION_API below, so both use the same instance.
     */
    static final com.google.android.gms.common.api.a_2.g_2 CLIENT_KEY = new com.google.android.gms.common.api.a_2.g_2<>();
    public static final com.google.android.gms.common.api.a_2 ACTIVITY_RECOGNITION_API = new com.google.android.gms.common.api.a_2<>("ActivityRecognition.API",
            new ActivityRecognitionClientBuilder(), CLIENT_KEY);

    public ActivityRecognitionClient(Context context) {
        super(context, ACTIVITY_RECOGNITION_API, com.google.android.gms.common.api.a_2.d_2.d, com.google.android.gms.common.api.e_2.a_2.c);
    }

    @Override
    public final Task<Void> removeActivityUpdates(final PendingIntent pendingIntent) {
        ActivityUpdatesExecutor executor = new ActivityUpdatesExecutor(pendingIntent);
        return r(com.google.android.gms.common.api.internal.v_2.a().b(
                executor
        ).e(2406).a());
    }

    @Override
    public final Task<Void> requestActivityUpdates(final ActivityTransitionRequest request, final PendingIntent pendingIntent) {
        // This overwrites the caller's request tag with v() before the call is built, so any tag
        // the caller set is replaced.
        request.setTag(v());

        return r(com.google.android.gms.common.api.internal.v_2.a().b(new RequestActivityUpdatesExecutor(request, pendingIntent)).e(2405).a());
    }
}
