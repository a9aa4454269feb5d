// play-services-awareness replacement (not served): fences on the detected activity (DetectedActivity types).
package com.google.android.gms.awareness.fence;

public final class DetectedActivityFence {
    private DetectedActivityFence() {
    }

    /** True at the moment the activity becomes one of the given types. */
    public static AwarenessFence starting(final int... activityTypes) {
        return new AwarenessFence() {
            @Override
            public boolean isTrue(int previous, int current) {
                return !contains(activityTypes, previous) && contains(activityTypes, current);
            }
        };
    }

    /** True at the moment the activity stops being one of the given types. */
    public static AwarenessFence stopping(final int... activityTypes) {
        return new AwarenessFence() {
            @Override
            public boolean isTrue(int previous, int current) {
                return contains(activityTypes, previous) && !contains(activityTypes, current);
            }
        };
    }

    private static boolean contains(int[] types, int type) {
        for (int t : types) {
            if (t == type) return true;
        }
        return false;
    }
}
