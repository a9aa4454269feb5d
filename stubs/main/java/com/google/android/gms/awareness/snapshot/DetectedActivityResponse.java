// play-services-awareness replacement (not served): the answer of SnapshotClient.getDetectedActivity.
package com.google.android.gms.awareness.snapshot;

import com.google.android.gms.location.ActivityRecognitionResult;

/**
 * Unlike Awareness's Response wrapper, this stub holds the result directly.
 */
public class DetectedActivityResponse {
    private final ActivityRecognitionResult result;

    public DetectedActivityResponse(ActivityRecognitionResult result) {
        this.result = result;
    }

    public ActivityRecognitionResult getActivityRecognitionResult() {
        return result;
    }
}
