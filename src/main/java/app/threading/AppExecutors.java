/*
 * Provides two ways to run work: a main-thread executor that posts to a Handler on the main
 * looper, and a serial executor over the given ExecutorService. The serial executor runs submitted
 * tasks one at a time and is also exposed as a coroutine dispatcher.
 */
package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

import androidx.work.impl.utils.SerialExecutorImpl;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.ExecutorsKt;

public final class AppExecutors {
    public final Handler mainHandler;
    public final MainThreadExecutor mainExecutor;
    public final SerialExecutorImpl serialExecutor;
    public final CoroutineDispatcher dispatcher;

    public AppExecutors(ExecutorService executorService) {
        Handler handler = new Handler(Looper.getMainLooper());
        this.mainHandler = handler;
        this.mainExecutor = new MainThreadExecutor(this);
        SerialExecutorImpl serialExecutor2 = new SerialExecutorImpl(executorService);
        this.serialExecutor = serialExecutor2;
        // The dispatcher shares the serial executor, so coroutines on it are queued in order with
        // tasks passed to execute.
        this.dispatcher = ExecutorsKt.from(serialExecutor2);
    }

    public final void execute(Runnable command) {
        this.serialExecutor.execute(command);
    }
}
