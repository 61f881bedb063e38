/*
 * Updates a download dialog's progress bar and label when posted as a Runnable. It reads the byte
 * count from a shared mutable LongRef at run time, so the label shows whatever value the
 * downloader has stored by then, not the value when the task was created.
 */
package app.calendarsync;

import intrinsics.Checks;

import kotlin.jvm.internal.Ref;

import android.widget.ProgressBar;
import android.widget.TextView;

public final class DownloadProgressTask implements Runnable {
    public final ProgressBar bar;
    public final int progress;
    public final TextView label;
    public final Ref.LongRef done;
    public final long totalBytes;

    public DownloadProgressTask(ProgressBar progressBar, int progress, TextView textView, Ref.LongRef done, long totalBytes) {
        this.bar = progressBar;
        this.progress = progress;
        this.label = textView;
        this.done = done;
        this.totalBytes = totalBytes;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = this.bar;
        Checks.checkNotNullParameter(progressBar, "$bar");
        TextView textView = this.label;
        Checks.checkNotNullParameter(textView, "$label");
        Ref.LongRef done = this.done;
        Checks.checkNotNullParameter(done, "$done");
        int progress = this.progress;
        // A negative progress means the total size is unknown.
        progressBar.setIndeterminate(progress < 0);
        if (progress >= 0) {
            progressBar.setProgress(progress);
        }
        // Integer division by 1048576 (one MiB) truncates, so 3,500,000 bytes shows as 3.
        long downloadedMb = done.element / 1048576;
        long totalBytes = this.totalBytes;
        // A totalBytes of zero or less prints a question mark instead of a number, giving for
        // example "Stahujem 3 / ? MB".
        textView.setText("Stahujem " + downloadedMb + " / " + ((totalBytes > 0 ? Long.valueOf(totalBytes / 1048576) : "?") + " MB"));
    }
}
