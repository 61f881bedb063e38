package worker;

import kotlin.jvm.functions.Function0;

/**
 * A thread that runs one task off the UI thread.
 */
public final class BackgroundWorker extends Thread {
    public final Function0 block;

    public BackgroundWorker(Function0 block) {
        this.block = block;
    }

    @Override
    public final void run() {
        block.invoke();
    }
}
