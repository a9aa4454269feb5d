/*
 * Connects to the activity-recognition service through GoogleApi and turns the two activity-update
 * calls into write tasks. Each call wraps its arguments in a RemoteCall, ActivityUpdatesExecutor
 * for removal and RequestActivityUpdatesExecutor for requests. It then builds a TaskApiCall with
 * that call's own method key and hands it to doWrite, which returns the Task that the remote call
 * completes. CLIENT_KEY and ACTIVITY_RECOGNITION_API are statics shared by every instance.
 */
package app.location;

import android.app.PendingIntent;
import android.content.Context;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.ActivityTransitionRequest;

public final class ActivityRecognitionClient extends com.google.android.gms.common.api.GoogleApi
        implements locationapi.ActivityRecognitionClient {

    static final com.google.android.gms.common.api.Api.ClientKey CLIENT_KEY = new com.google.android.gms.common.api.Api.ClientKey<>();
    /**
     * The Api ties the name, ActivityRecognitionClientBuilder and CLIENT_KEY together, and the
     * constructor passes it to GoogleApi so connections are built through that builder.
     */
    public static final com.google.android.gms.common.api.Api ACTIVITY_RECOGNITION_API = new com.google.android.gms.common.api.Api<>("ActivityRecognition.API",
            new ActivityRecognitionClientBuilder(), CLIENT_KEY);

    public ActivityRecognitionClient(Context context) {
        // No API options and the default settings are used, so instances differ only by their
        // Context.
        super(context, ACTIVITY_RECOGNITION_API, com.google.android.gms.common.api.Api.ApiOptions.NO_OPTIONS, com.google.android.gms.common.api.GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> removeActivityUpdates(final PendingIntent pendingIntent) {
        // The executor holds only the PendingIntent; the framework later calls its accept with the
        // connected client and the task's source.
        ActivityUpdatesExecutor executor = new ActivityUpdatesExecutor(pendingIntent);
        return doWrite(com.google.android.gms.common.api.internal.TaskApiCall.builder().run(
                executor
        ).setMethodKey(2406).build());
    }

    @Override
    public final Task<Void> requestActivityUpdates(final ActivityTransitionRequest request, final PendingIntent pendingIntent) {
        // This overwrites the request's attribution tag with the context's before the call is
        // built, so any attribution tag the caller set is replaced (zza is the real setter).
        request.zza(getContextAttributionTag());

        return doWrite(com.google.android.gms.common.api.internal.TaskApiCall.builder().run(new RequestActivityUpdatesExecutor(request, pendingIntent)).setMethodKey(2405).build());
    }
}
