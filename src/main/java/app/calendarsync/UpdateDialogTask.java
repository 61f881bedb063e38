package app.calendarsync;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.Toast;

import helpers.UpdateChecker;

/**
 * Runs on the UI thread after an update check and decides whether the update dialog appears.
 */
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
        h1.a_2.l(activity, "$activity");
        // The dialog needs a live activity, so a result that arrives while it is finishing is
        // dropped.
        if (activity.isFinishing()) {
            return;
        }
        final UpdateInfo updateInfo = this.info;
        boolean manual = this.manual;
        if (updateInfo == null) {
            // A null result is reported only for manual checks. Automatic checks fail silently.
            if (manual) {
                Toast.makeText(activity, "Nepodarilo sa overit verziu. Skontrolujte pripojenie.", 1).show();
            }
            return;
        }
        String version = updateInfo.version;
        if (!UpdateChecker.isNewer(version)) {
            // Here too, only a manual check tells the user that no newer version exists.
            if (manual) {
                Toast.makeText(activity, "Mate najnovsiu verziu 2.30.0", 0).show();
            }
            return;
        }
        boolean required = updateInfo.required;
        // A skipped version is offered again only when checked manually or when it is required.
        if (manual || required || !h1.a_2.e(this.prefs.getString("skipped", null), version)) {
            d.i_2 alertDialogBuilder = new d.i_2(activity);
            String title = "Nova verzia ".concat(version);
            Object params = alertDialogBuilder.b;
            ((d.e_2) params).d = title;
            String changelog = updateInfo.changelog;
            // A non-blank changelog is followed by a blank line and then the fixed note about the
            // installed version.
            String message = androidx.activity.h_2.g(!p3.h_2.k0(changelog) ? changelog.concat("\n\n") : "",
                    "Nainstalovana: 2.30.0. Stiahnutie ma par MB, data v aplikacii ostanu.");
            ((d.e_2) params).f = message;
            UpdateButtonListener updateListener = new UpdateButtonListener(activity, updateInfo, 0);
            d.e_2 alertParams = (d.e_2) params;
            alertParams.g = "Aktualizovat";
            alertParams.h = updateListener;
            ((d.e_2) params).m = !required;
            // Required updates get only the update button. Without the skip button a required
            // version can never be stored as skipped.
            if (!required) {
                d.e_2 optionalParams = (d.e_2) params;
                optionalParams.i = "Neskor";
                optionalParams.j = null;
                UpdateButtonListener skipListener = new UpdateButtonListener(activity, updateInfo, 1);
                optionalParams.k = "Preskocit";
                optionalParams.l = skipListener;
            }
            alertDialogBuilder.a().show();
        }
    }
}
