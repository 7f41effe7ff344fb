package app.executor;

import java.util.concurrent.Executor;

public interface ExecutorProvider {
    Executor getMainThreadExecutor();
    BackgroundExecutor getBackgroundExecutor();

    /**
     * Hands the runnable to whatever getBackgroundExecutor returns.
     */
    default void executeInBackground(Runnable runnable) {
        getBackgroundExecutor().execute(runnable);
    }
}
