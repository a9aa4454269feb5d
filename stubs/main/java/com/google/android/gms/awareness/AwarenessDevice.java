// play-services-awareness replacement (not served): the stand-in device state. A run sets the detected
// activity (a DetectedActivity type); each registered fence that becomes true is fired like the real service does.
package com.google.android.gms.awareness;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.awareness.fence.AwarenessFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.location.DetectedActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class AwarenessDevice {
    private static final class Registration {
        final Context context;
        final AwarenessFence fence;
        final PendingIntent pendingIntent;

        Registration(Context context, AwarenessFence fence, PendingIntent pendingIntent) {
            this.context = context;
            this.fence = fence;
            this.pendingIntent = pendingIntent;
        }
    }

    private static final Map<String, Registration> fences = new LinkedHashMap<>();
    private static int detectedActivity = DetectedActivity.STILL;

    private AwarenessDevice() {
    }

    public static synchronized int getDetectedActivity() {
        return detectedActivity;
    }

    /** The keys of the fences registered now, in registration order. */
    public static synchronized List<String> getFenceKeys() {
        return new ArrayList<>(fences.keySet());
    }

    static synchronized void update(Context context, FenceUpdateRequest request) {
        for (String key : request.getRemovedKeys()) {
            fences.remove(key);
        }
        for (Map.Entry<String, FenceUpdateRequest.Addition> added : request.getAddedFences().entrySet()) {
            FenceUpdateRequest.Addition addition = added.getValue();
            fences.put(added.getKey(), new Registration(context, addition.fence, addition.pendingIntent));
        }
    }

    /** The user's activity changes: fences whose condition becomes true get their PendingIntent sent. */
    public static void setDetectedActivity(int activityType) {
        Map<String, Registration> fired = new LinkedHashMap<>();
        synchronized (AwarenessDevice.class) {
            int previous = detectedActivity;
            detectedActivity = activityType;
            for (Map.Entry<String, Registration> entry : fences.entrySet()) {
                AwarenessFence fence = entry.getValue().fence;
                if (fence.isTrue(previous, activityType)) {
                    fired.put(entry.getKey(), entry.getValue());
                }
            }
        }
        for (Map.Entry<String, Registration> entry : fired.entrySet()) {
            Registration registration = entry.getValue();
            Intent fillIn = new Intent();
            // Every fired fence reports TRUE after FALSE, and nothing is sent when a fence turns
            // false again; the real Awareness service also sends an update when a fence leaves
            // TRUE.
            FenceState.put(fillIn, new FenceState(entry.getKey(), FenceState.TRUE, FenceState.FALSE));
            try {
                registration.pendingIntent.send(registration.context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                synchronized (AwarenessDevice.class) {
                    fences.remove(entry.getKey());
                }
            }
        }
    }
}
