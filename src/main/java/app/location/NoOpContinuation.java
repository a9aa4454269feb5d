/*
 * Stateless Continuation singleton that ignores the finished task and returns null. It can be used
 * wherever a continuation is required but its result is not.
 */
package app.location;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class NoOpContinuation implements Continuation {
    public static final NoOpContinuation INSTANCE = new NoOpContinuation();

    private NoOpContinuation() {
    }

    public final Object then(Task task) {
        return null;
    }
}
