/*
 * Handles the buttons of the update dialog built by UpdateDialogTask. Action 0 builds a
 * non-cancelable progress dialog with a horizontal bar and a status label, then hands the views
 * and the dialog to a DownloadTask running on a BackgroundWorker. Any other action stores the
 * offered version under "skipped" in the sm_update preferences, which UpdateDialogTask checks
 * before offering that version again.
 */
package app.calendarsync;

import intrinsics.Checks;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import worker.BackgroundWorker;

public final class UpdateButtonListener implements DialogInterface.OnClickListener {
    /**
     * 0 starts the download; any other value skips the version.
     */
    public final int action;
    public final Activity activity;
    public final UpdateInfo info;

    public UpdateButtonListener(Activity activity, UpdateInfo updateInfo, int action) {
        this.action = action;
        this.activity = activity;
        this.info = updateInfo;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        int action = this.action;
        final UpdateInfo info = this.info;
        final Activity activity = this.activity;
        switch (action) {
            case 0:
                Checks.checkNotNullParameter(activity, "$activity");
                Checks.checkNotNullParameter(info, "$info");
                ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                progressBar.setMax(100);
                // The bar starts indeterminate; DownloadProgressTask switches it to determinate
                // once it receives a non-negative progress.
                progressBar.setIndeterminate(true);
                TextView textView = new TextView(activity);
                textView.setText("Stahujem...");
                textView.setGravity(Gravity.CENTER);
                textView.setPadding(0, 16, 0, 0);
                LinearLayout linearLayout = new LinearLayout(activity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                linearLayout.setPadding(64, 32, 64, 8);
                linearLayout.addView(progressBar);
                linearLayout.addView(textView);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                String title = "Aktualizacia " + info.version;
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setView(linearLayout);
                // The dialog cannot be dismissed with back or an outside tap, so it stays up while
                // the download runs; the DownloadTask is given the dialog reference.
                alertDialogBuilder.setCancelable(false);
                final AlertDialog progressDialog = alertDialogBuilder.create();
                progressDialog.show();

                DownloadTask downloadTask = new DownloadTask(activity, info, progressBar, textView, progressDialog);
                // The download runs off the UI thread, while the views it updates were created
                // here on the UI thread.
                new BackgroundWorker(downloadTask).start();

                return;
            default:
                Checks.checkNotNullParameter(activity, "$activity");
                Checks.checkNotNullParameter(info, "$info");
                // Written with apply, which saves in the background. On later automatic checks
                // UpdateDialogTask compares this value with the offered version.
                activity.getSharedPreferences("sm_update", 0).edit().putString("skipped", info.version).apply();
                return;
        }
    }
}
