// play-services-awareness replacement (not served): the state of one fence, carried by the intent a fence sends.
package com.google.android.gms.awareness.fence;

import android.content.Intent;
import android.os.Bundle;

public class FenceState {
    public static final int UNKNOWN = 0;
    public static final int FALSE = 1;
    public static final int TRUE = 2;

    private static final String EXTRA = "com.google.android.gms.awareness.fence.FENCE_STATE";

    private final String fenceKey;
    private final int currentState;
    private final int previousState;

    public FenceState(String fenceKey, int currentState, int previousState) {
        this.fenceKey = fenceKey;
        this.currentState = currentState;
        this.previousState = previousState;
    }

    /**
     * Extra in this stub: Awareness's FenceState has no public way to write a state into an
     * intent; here, put stores the Bundle that extract reads back.
     */
    public static void put(Intent intent, FenceState state) {
        Bundle bundle = new Bundle();
        bundle.putString("key", state.fenceKey);
        bundle.putInt("current", state.currentState);
        bundle.putInt("previous", state.previousState);
        intent.putExtra(EXTRA, bundle);
    }

    /** The state an intent sent by a fence carries; UNKNOWN for any other intent. */
    public static FenceState extract(Intent intent) {
        Bundle bundle = intent.getBundleExtra(EXTRA);
        if (bundle == null) {
            return new FenceState(null, UNKNOWN, UNKNOWN);
        }
        return new FenceState(bundle.getString("key"), bundle.getInt("current"), bundle.getInt("previous"));
    }

    public String getFenceKey() {
        return fenceKey;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getPreviousState() {
        return previousState;
    }
}
