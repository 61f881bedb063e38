/*
 * Shows the outcome of an update check on the UI thread. For a null result or a version that is
 * not newer, a toast appears only on manual checks. A newer version opens a dialog with the
 * changelog and an install note, and its buttons use UpdateButtonListener. Required updates get a
 * non-cancelable dialog with only the update button; optional ones also offer later and skip.
 */
package app.calendarsync;

import intrinsics.Checks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import kotlin.text.StringsKt;

import update.UpdateChecker;

public final class UpdateDialogTask implements Runnable {
    public final Activity activity;
    public final UpdateInfo info;
    public final boolean manual;
    public final SharedPreferences prefs;

    public UpdateDialogTask(Activity activity, UpdateInfo updateInfo, boolean manual, SharedPreferences sharedPreferences) {
        this.activity = activity;
        this.info = updateInfo;
        this.manual = manual;
        this.prefs = sharedPreferences;
    }

    @Override
    public final void run() {
        final Activity activity = this.activity;
        Checks.checkNotNullParameter(activity, "$activity");
        // The result arrives asynchronously, so nothing is shown once the activity is finishing.
        if (activity.isFinishing()) {
            return;
        }
        final UpdateInfo updateInfo = this.info;
        boolean manual = this.manual;
        // A null info is treated as a failed fetch.
        if (updateInfo == null) {
            if (manual) {
                Toast.makeText(activity, "Nepodarilo sa overit verziu. Skontrolujte pripojenie.", Toast.LENGTH_LONG).show();
            }
            return;
        }
        String version = updateInfo.version;
        if (!UpdateChecker.isNewer(version)) {
            if (manual) {
                Toast.makeText(activity, "Mate najnovsiu verziu 2.30.0", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        boolean required = updateInfo.required;
        // A skipped version is offered again only when checked manually or when it is required.
        if (manual || required || !Checks.equal(this.prefs.getString("skipped", null), version)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            String title = "Nova verzia ".concat(version);
            alertDialogBuilder.setTitle(title);
            String changelog = updateInfo.changelog;
            // A blank changelog is dropped. Otherwise it is followed by an empty line before the
            // fixed install note.
            String message = (!StringsKt.isBlank(changelog) ? changelog.concat("\n\n") : "")
                    + "Nainstalovana: 2.30.0. Stiahnutie ma par MB, data v aplikacii ostanu.";
            alertDialogBuilder.setMessage(message);
            UpdateButtonListener updateListener = new UpdateButtonListener(activity, updateInfo, 0);
            alertDialogBuilder.setPositiveButton("Aktualizovat", updateListener);
            // A required update cannot be dismissed with back or an outside tap.
            alertDialogBuilder.setCancelable(!required);
            if (!required) {
                // A null listener just dismisses the dialog and leaves the skip setting unchanged,
                // so the version is offered again on the next automatic check.
                alertDialogBuilder.setNegativeButton("Neskor", null);
                UpdateButtonListener skipListener = new UpdateButtonListener(activity, updateInfo, 1);
                alertDialogBuilder.setNeutralButton("Preskocit", skipListener);
            }
            alertDialogBuilder.create().show();
        }
    }
}
