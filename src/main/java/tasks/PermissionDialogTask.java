package tasks;

import java.util.List;

import sk.brilevan.app.MainActivity;

/**
 * Shows the OS prompt for the permissions a web request still misses; the camera launcher's
 * result answers the pending request. It launches a dialog, so it runs on the UI thread.
 */
public final class PermissionDialogTask implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public final List missing;

    public PermissionDialogTask(MainActivity activity, int kind, List missing) {
        this.activity = activity;
        this.kind = kind;
        this.missing = missing;
    }

    @Override
    public final void run() {
        activity.cameraPermissionLauncher.launch((String[]) missing.toArray(new String[0]));
    }
}
