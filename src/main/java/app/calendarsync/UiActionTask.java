/*
 * Runs one of four UI-thread actions chosen by mode, with target and enabled carrying the
 * arguments. Modes 0 and 1 toggle calendar import and calendar sync for the WebAppBridge's
 * activity. Turning a setting off only stores it. Turning it on stores it and starts a background
 * thread when calendar permissions are held; otherwise the activity's permission request is
 * launched instead. Mode 2 starts an update check on a BackgroundWorker. Any other mode treats
 * target as a View and shows the soft keyboard for it.
 */
package app.calendarsync;

import intrinsics.Checks;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import worker.BackgroundWorker;

import sk.brilevan.app.MainActivity;

public final class UiActionTask implements Runnable {
    /**
     * Selects the branch in run: 0 is calendar import, 1 is calendar sync, 2 is the update check,
     * and anything else shows the keyboard.
     */
    public final int mode;
    /**
     * A WebAppBridge for modes 0 to 2 and a View for any other mode; a mismatched type fails with
     * ClassCastException at the cast.
     */
    public final Object target;
    /**
     * Its meaning depends on mode: the requested on or off state, whether the update check is
     * manual, or whether to try the insets controller before InputMethodManager.
     */
    public final boolean enabled;

    public UiActionTask(Object target, boolean enabled, int mode) {
        this.mode = mode;
        this.target = target;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        boolean enabled = this.enabled;
        Object target = this.target;
        switch (mode) {
            case 0: {
                WebAppBridge webAppBridge = (WebAppBridge) target;
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                MainActivity mainActivity = webAppBridge.activity;
                if (!enabled) {
                    CalendarSync.setCalendarImportEnabled(mainActivity, false);
                } else if (CalendarSync.hasCalendarPermissions(mainActivity)) {
                    CalendarSync.setCalendarImportEnabled(mainActivity, true);
                    // The follow-up work for runnable mode 4 runs on a new thread, so it stays off
                    // the UI thread.
                    new Thread(new MainActivityRunnable(mainActivity, 4)).start();
                } else {
                    // Without permission the setting is not stored here; only the permission
                    // request is made.
                    ActivityResultLauncher launcher = mainActivity.calendarImportPermissionLauncher;
                    if (launcher == null) {
                        // Reports a launcher that the activity never assigned.
                        Checks.throwUninitialized("calendarImportPermissionLauncher");
                        throw null;
                    }
                    launcher.launch(new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"});
                }
                return;
            }
            case 1: {
                WebAppBridge webAppBridge = (WebAppBridge) target;
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                MainActivity mainActivity = webAppBridge.activity;
                if (!enabled) {
                    CalendarSync.setCalendarEnabled(mainActivity, false);
                } else if (CalendarSync.hasCalendarPermissions(mainActivity)) {
                    CalendarSync.setCalendarEnabled(mainActivity, true);
                    // Same flow as mode 0, but for the sync setting, with runnable mode 3 and the
                    // activity's other launcher.
                    new Thread(new MainActivityRunnable(mainActivity, 3)).start();
                } else {
                    ActivityResultLauncher launcher = mainActivity.calendarPermissionLauncher;
                    if (launcher == null) {
                        Checks.throwUninitialized("calendarPermissionLauncher");
                        throw null;
                    }
                    launcher.launch(new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR"});
                }
                return;
            }
            case 2: {
                WebAppBridge webAppBridge = (WebAppBridge) target;
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                MainActivity mainActivity = webAppBridge.activity;
                Checks.checkNotNullParameter(mainActivity, "activity");
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("sm_update", 0);
                // Automatic checks run at most once every six hours.
                if (enabled || System.currentTimeMillis() - sharedPreferences.getLong("last_check", 0L) >= 21600000L) {
                    // The manual flag travels on to UpdateDialogTask, where only manual checks
                    // report failure or an up-to-date version.
                    UpdateCheckTask updateCheckTask = new UpdateCheckTask(sharedPreferences, mainActivity, enabled);
                    new BackgroundWorker(updateCheckTask).start();
                }
                return;
            }
            default: {
                View view = (View) target;
                WindowInsetsControllerCompat insetsController = null;
                if (enabled) {
                    // Below API 30 the controller is built from the hosting Activity's window,
                    // found by unwrapping ContextWrapper layers until an Activity appears.
                    if (Build.VERSION.SDK_INT < 30) {
                        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context)
                                .getBaseContext()) {
                            if (context instanceof Activity) {
                                Window window = ((Activity) context).getWindow();
                                if (window != null) {
                                    insetsController = new WindowInsetsControllerCompat(window, view);
                                }
                                // The loop stops at the first Activity even if its window is null,
                                // which leaves the controller null.
                                break;
                            }
                        }
                    } else {
                        insetsController = ViewCompat.getWindowInsetsController(view);
                    }
                    // With no controller, or when enabled is false, control falls through to
                    // InputMethodManager.showSoftInput.
                    if (insetsController != null) {
                        insetsController.show(WindowInsetsCompat.Type.ime());
                        return;
                    }
                }
                Context context = view.getContext();
                ((InputMethodManager) ContextCompat.getSystemService(context, InputMethodManager.class)).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
        }
    }
}
