/*
 * Shows a long toast reporting a calendar sync result, built to be posted to the UI thread from
 * the sync threads in MainActivityRunnable.
 */
package app.calendarsync;

import android.widget.Toast;

import intrinsics.Checks;

import sk.brilevan.app.MainActivity;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * 0 reports the download direction and any other value the upload direction.
     */
    public final int kind;
    public final int count;

    /**
     * The constructor takes count before kind, the reverse of the field order, so callers pass
     * (activity, count, kind).
     */
    public ToastRunnable(MainActivity activity, int count, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.count = count;
    }

    // A negative count means the sync result is not known yet.
    @Override
    public final void run() {
        int i = this.kind;
        int count = this.count;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // For example, count 5 shows the message with 5 filled in, while -1 shows the
                // fixed message that sync follows within 15 minutes.
                Toast.makeText(mainActivity, count >= 0 ? "Kalendar FieldDesk v telefone: " + count + " udalosti" : "Kalendar zapnuty — zosynchronizuje sa do 15 min", Toast.LENGTH_LONG).show();
                return;
            default:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                Toast.makeText(mainActivity, count >= 0 ? "Udalosti z telefonu v FieldDesku: " + count : "Zapnute — udalosti sa odoslu do 15 min", Toast.LENGTH_LONG).show();
                return;
        }
    }
}
