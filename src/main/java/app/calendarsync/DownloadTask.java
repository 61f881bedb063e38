package app.calendarsync;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Ref;

import update.UpdateChecker;

/**
 * Background part of the dialog's download: progress goes to the dialog's bar and label, and the
 * verified file goes to the install step; a failure closes the dialog and says so.
 */
public final class DownloadTask extends Lambda implements Function0 {
    public final Activity activity;
    public final UpdateInfo info;
    public final ProgressBar bar;
    public final TextView label;
    public final Dialog dialog;

    public DownloadTask(Activity activity, UpdateInfo info, ProgressBar bar, TextView label, Dialog dialog) {
        super(0);
        this.activity = activity;
        this.info = info;
        this.bar = bar;
        this.label = label;
        this.dialog = dialog;
    }

    @Override
    public final Object invoke() {
        Activity activity = this.activity;
        Ref.LongRef done = new Ref.LongRef();
        try {
            File file = UpdateChecker.download(activity, info.apkUrl, info.version, info.sha256, (bytes, total) -> {
                done.element = bytes;
                // The percent is -1 while the total size is unknown.
                int percent = total > 0 ? (int) (bytes * 100 / total) : -1;
                activity.runOnUiThread(new DownloadProgressTask(bar, percent, label, done, total));
                return Unit.INSTANCE;
            });
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                UpdateChecker.install(activity, file);
            });
        } catch (Exception e) {
            activity.runOnUiThread(() -> {
                dialog.dismiss();
                Toast.makeText(activity, "Stiahnutie zlyhalo: " + e.getMessage(), Toast.LENGTH_LONG).show();
            });
        }
        return Unit.INSTANCE;
    }
}
