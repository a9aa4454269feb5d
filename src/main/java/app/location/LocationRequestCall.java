/*
 * Single-method callback that issues a location request on a LocationClient. It receives a
 * listener key, a flag and a task source to complete.
 */
package app.location;

import com.google.android.gms.common.api.internal.ListenerHolder;
import com.google.android.gms.tasks.TaskCompletionSource;

interface LocationRequestCall {
    void execute(LocationClient client, ListenerHolder.ListenerKey registry, boolean b, TaskCompletionSource complete);
}
