/*
 * Contract for handing out a main-thread executor and a serial background executor;
 * executeInBackground forwards to the latter.
 */
package app.executor;

import androidx.work.impl.utils.taskexecutor.SerialExecutor;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
    Executor getMainThreadExecutor();
    SerialExecutor getBackgroundExecutor();

    default void executeInBackground(Runnable runnable) {
        getBackgroundExecutor().execute(runnable);
    }
}
