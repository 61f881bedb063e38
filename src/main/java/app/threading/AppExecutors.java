package app.threading;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

import app.dispatch.TaskDispatcher;

import executor.SerialExecutor;

public final class AppExecutors {
    public final Handler mainHandler;
    public final MainThreadExecutor mainExecutor;
    public final SerialExecutor serialExecutor;
    public final TaskDispatcher dispatcher;

    /**
     * The handler is bound to the main looper, so mainExecutor posts to the UI thread whichever
     * thread builds this object.
     */
    public AppExecutors(ExecutorService executorService) {
        Handler handler = new Handler(Looper.getMainLooper());
        this.mainHandler = handler;
        this.mainExecutor = new MainThreadExecutor(this);
        SerialExecutor serialExecutor2 = new SerialExecutor(executorService);
        this.serialExecutor = serialExecutor2;
        this.dispatcher = new TaskDispatcher(serialExecutor2);
    }

    /**
     * Goes through serialExecutor, the same instance the dispatcher was built on, not straight to
     * the service passed in.
     */
    public final void execute(Runnable command) {
        this.serialExecutor.execute(command);
    }
}
