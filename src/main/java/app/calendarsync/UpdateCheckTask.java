/*
 * Runs the background part of an update check. It fetches the latest update info, records the
 * check time under last_check whether or not the fetch succeeded, and posts an UpdateDialogTask to
 * the UI thread with the result, the manual flag and the same preferences.
 */
package app.calendarsync;

import android.app.Activity;
import android.content.SharedPreferences;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import update.UpdateChecker;

public final class UpdateCheckTask extends Lambda implements Function0 {
    public final SharedPreferences prefs;
    public final Activity activity;
    public final boolean manual;

    public UpdateCheckTask(SharedPreferences preferences, Activity activity, boolean manual) {
        super(0);
        this.prefs = preferences;
        this.activity = activity;
        this.manual = manual;
    }

    @Override
    public final Object invoke() {
        UpdateInfo updateInfo = UpdateChecker.fetchLatest();
        SharedPreferences sharedPreferences = this.prefs;
        // Stored before the result is examined, so a failed fetch also restarts the six-hour wait
        // used for automatic checks.
        sharedPreferences.edit().putLong("last_check", System.currentTimeMillis()).apply();
        Activity activity = this.activity;
        activity.runOnUiThread(new UpdateDialogTask(activity, updateInfo, this.manual, sharedPreferences));
        return Unit.INSTANCE;
    }
}
