/*
 * Supplies two executors: one posts tasks to the main thread's Looper, and the other is a serial
 * executor over a caller-given background executor, so background tasks run one after another.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import androidx.work.impl.utils.SerialExecutorImpl;

import java.util.concurrent.Executor;

public class DefaultExecutorProvider implements ExecutorProvider {
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posting always queues, so a task runs later even when execute is called on the main thread.
     */
    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            mainHandler.post(command);
        }
    };
    private final SerialExecutorImpl serialExecutor;

    public DefaultExecutorProvider(Executor backgroundExecutor) {
        serialExecutor = new SerialExecutorImpl(backgroundExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    @Override
    public SerialExecutorImpl getBackgroundExecutor() {
        return serialExecutor;
    }
}
