// play-services-awareness replacement (not served): registers and removes fences; AwarenessDevice fires them.
package com.google.android.gms.awareness;

import android.content.Context;

import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FenceClient {
    private final Context context;

    FenceClient(Context context) {
        this.context = context;
    }

    /** Applies the request's removals and additions to the fences this device keeps; always succeeds. */
    public Task<Void> updateFences(FenceUpdateRequest request) {
        AwarenessDevice.update(context, request);
        return Tasks.forResult(null);
    }
}
