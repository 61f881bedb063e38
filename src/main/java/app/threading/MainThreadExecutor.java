/*
 * Executor that posts each command to the main-thread Handler of the owning AppExecutors, so it
 * runs later on the UI thread and never inline.
 */
package app.threading;

import java.util.concurrent.Executor;

public final class MainThreadExecutor implements Executor {
    public final AppExecutors outer;

    public MainThreadExecutor(AppExecutors outer) {
        this.outer = outer;
    }

    @Override
    public final void execute(Runnable command) {
        this.outer.mainHandler.post(command);
    }
}
