package app.calendarsync;

import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Updates the download bar and label. It touches views, so it must run on the UI thread.
 */
public final class DownloadProgressTask implements Runnable {
    public final ProgressBar bar;
    public final int progress;
    public final TextView label;
    public final j3.l_2 done;
    public final long totalBytes;

    public DownloadProgressTask(ProgressBar progressBar, int progress, TextView textView, j3.l_2 done, long totalBytes) {
        this.bar = progressBar;
        this.progress = progress;
        this.label = textView;
        this.done = done;
        this.totalBytes = totalBytes;
    }

    @Override
    public final void run() {
        ProgressBar progressBar = this.bar;
        h1.a_2.l(progressBar, "$bar");
        TextView textView = this.label;
        h1.a_2.l(textView, "$label");
        j3.l_2 done = this.done;
        h1.a_2.l(done, "$done");
        int progress = this.progress;
        // A negative progress means the total size is unknown.
        progressBar.setIndeterminate(progress < 0);
        if (progress >= 0) {
            progressBar.setProgress(progress);
        }
        // Sizes are shown in whole MiB rounded down. For example, 5,500,000 bytes shows as 5.
        long downloadedMb = done.c / 1048576;
        long totalBytes = this.totalBytes;
        // A total of zero or less is shown as "?".
        textView.setText("Stahujem " + downloadedMb + " / " + ((totalBytes > 0 ? Long.valueOf(totalBytes / 1048576) : "?") + " MB"));
    }
}
