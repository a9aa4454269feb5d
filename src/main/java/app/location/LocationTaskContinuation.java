/*
 * Continuation that copies a finished task's outcome into another TaskCompletionSource: the
 * Location result on success, and the task's exception otherwise.
 */
package app.location;

import android.location.Location;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public final class LocationTaskContinuation implements Continuation {

    public final TaskCompletionSource taskSource;

    public LocationTaskContinuation(TaskCompletionSource taskCompletionSource) {
        this.taskSource = taskCompletionSource;
    }

    public final Object then(Task task) {
        TaskCompletionSource source = this.taskSource;
        if (task.isSuccessful()) {
            // The trySet methods leave an already completed source unchanged instead of throwing.
            source.trySetResult((Location) task.getResult());
        } else {
            source.trySetException(task.getException());
        }
        return null;
    }
}
