// play-services-awareness replacement (not served): the entry point to the fence and snapshot clients.
package com.google.android.gms.awareness;

import android.content.Context;

public final class Awareness {
    private Awareness() {
    }

    public static FenceClient getFenceClient(Context context) {
        return new FenceClient(context.getApplicationContext());
    }

    public static SnapshotClient getSnapshotClient(Context context) {
        // The context is ignored here, while the real getSnapshotClient builds its client from it.
        return new SnapshotClient();
    }
}
