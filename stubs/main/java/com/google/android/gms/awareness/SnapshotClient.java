// play-services-awareness replacement (not served): answers the detected activity from AwarenessDevice.
package com.google.android.gms.awareness;

import android.os.SystemClock;

import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SnapshotClient {
    SnapshotClient() {
    }

    public Task<DetectedActivityResponse> getDetectedActivity() {
        // Confidence is fixed at 100 here, while the real service reports its own estimate.
        DetectedActivity activity = new DetectedActivity(AwarenessDevice.getDetectedActivity(), 100);
        return Tasks.forResult(new DetectedActivityResponse(
                new ActivityRecognitionResult(activity, System.currentTimeMillis(), SystemClock.elapsedRealtime())));
    }
}
