/*
 * A fixed registry that exposes the one ListenerHolder given at construction and, on release,
 * completes a task with a null result.
 */
package app.location;

import com.google.android.gms.tasks.TaskCompletionSource;

final class ListenerHolderNotifier implements ListenerRegistry {

    final com.google.android.gms.common.api.internal.ListenerHolder callback;
    final TaskCompletionSource taskSource;

    ListenerHolderNotifier(LocationClient client, com.google.android.gms.common.api.internal.ListenerHolder callback, TaskCompletionSource taskSource) {
        this.callback = callback;
        this.taskSource = taskSource;
    }

    // Should never be called
    @Override
    public final void register(com.google.android.gms.common.api.internal.ListenerHolder callback) {
        throw new IllegalStateException();
    }

    @Override
    public final com.google.android.gms.common.api.internal.ListenerHolder getListenerHolder() {
        return callback;
    }

    // Completes the pending task.
    @Override
    public final void release() {
        // trySetResult leaves an already completed task unchanged, so a second release changes
        // nothing.
        taskSource.trySetResult(null);
    }
}
