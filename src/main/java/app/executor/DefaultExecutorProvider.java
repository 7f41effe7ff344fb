package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import m3.p_2;

public class DefaultExecutorProvider implements ExecutorProvider {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Always posts, so a command runs later on the main thread even when submitted from it.
     */
    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };
    private final p_2 serialExecutor;

    public DefaultExecutorProvider(Executor backgroundExecutor) {
        // All background work goes through this one instance, which every call to
        // getBackgroundExecutor returns.
        serialExecutor = new p_2(backgroundExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public p_2 getBackgroundExecutor() {
        return serialExecutor;
    }
}
