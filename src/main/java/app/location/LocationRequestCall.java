package app.location;

import com.google.android.gms.common.api.internal.k_2;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Call issued on a LocationClient with a registry, a flag and the task source named complete.
 */
interface LocationRequestCall {
    void execute(LocationClient client, k_2.a_2 registry, boolean b, TaskCompletionSource complete);
}
