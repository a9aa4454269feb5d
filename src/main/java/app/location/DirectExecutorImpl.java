/*
 * Enum singleton executor: tasks run inline, so their exceptions propagate to execute's caller.
 */
package app.location;

import java.util.concurrent.Executor;

/**
 * Runs each task at once on the calling thread.
 */
enum DirectExecutorImpl implements Executor {
    INSTANCE;

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
