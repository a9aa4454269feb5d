/*
 * Hands out the single DirectExecutorImpl instance as a plain Executor.
 */
package app.location;

import java.util.concurrent.Executor;

public final class DirectExecutorProvider {
    public static Executor get() {
        return DirectExecutorImpl.INSTANCE;
    }
}
