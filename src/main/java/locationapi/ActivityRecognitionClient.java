/*
 * Declares requesting and removing activity transition updates that arrive through a
 * PendingIntent; each call returns a Play services Task that completes with no value.
 */
package locationapi;

import android.app.PendingIntent;

import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.tasks.Task;

/**
 * The two calls that app.location.ActivityRecognitionClient offers. Both are the activity
 * transition calls of the location service.
 */
public interface ActivityRecognitionClient {
    Task<Void> removeActivityUpdates(PendingIntent pendingIntent);

    Task<Void> requestActivityUpdates(ActivityTransitionRequest request, PendingIntent pendingIntent);
}
