/*
 * Bundles the main activity's deferred jobs into one Runnable chosen by kind: an update check,
 * calendar upload and download with or without a result toast, and switching the WebView cache
 * mode to match network state. The sync kinds block on CalendarSync, so they are started on new
 * threads and come back to the UI thread through runOnUiThread to show the toast. The cache kinds
 * touch views and therefore have to run on the UI thread.
 */
package app.calendarsync;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.WebView;

import worker.BackgroundWorker;

import intrinsics.Checks;

import sk.brilevan.app.MainActivity;

public final class MainActivityRunnable implements Runnable {
    public final MainActivity activity;
    /**
     * 0 update check, 1 upload with toast, 2 download with toast, 3 silent download, 4 silent
     * upload, 5 offline cache switch, and any other value back-online handling.
     */
    public final int kind;

    public MainActivityRunnable(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        switch (i) {
            case 0:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                Intent intent = mainActivity.getIntent();
                boolean z = false;
                // An intent extra forces the check whatever the last check time is.
                if (intent != null && intent.getBooleanExtra("check_update", false)) {
                    z = true;
                }
                // last_check defaults to 0, so on a fresh install the time test always passes.
                SharedPreferences sharedPreferences = mainActivity.getSharedPreferences("sm_update", 0);
                long currentTimeMillis = System.currentTimeMillis();
                // Update check runs when forced or at most once every 6 hours.
                if (z || currentTimeMillis - sharedPreferences.getLong("last_check", 0L) >= 21600000) {
                    // The check runs on a BackgroundWorker and receives the preferences and the
                    // forced flag.
                    new BackgroundWorker(new UpdateCheckTask(sharedPreferences, mainActivity, z)).start();
                    return;
                }
                return;
            case 1:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                int uploadCalendarEvents = CalendarSync.uploadCalendarEvents(mainActivity);
                // Passes the sync's returned count to ToastRunnable kind 1, which treats a
                // negative count as a result not known yet.
                mainActivity.runOnUiThread(new ToastRunnable(mainActivity, uploadCalendarEvents, 1));
                return;
            case 2:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                int downloadCalendarEvents = CalendarSync.downloadCalendarEvents(mainActivity);
                mainActivity.runOnUiThread(new ToastRunnable(mainActivity, downloadCalendarEvents, 0));
                return;
            case 3:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                CalendarSync.downloadCalendarEvents(mainActivity);
                return;
            case 4:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                CalendarSync.uploadCalendarEvents(mainActivity);
                return;
            case 5:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // When offline, mode 1 (LOAD_CACHE_ELSE_NETWORK) lets the WebView serve cached
                // pages; when online, the mode is left unchanged.
                if (!mainActivity.isOnline()) {
                    WebView webView = mainActivity.webView;
                    if (webView == null) {
                        Checks.throwUninitialized("webView");
                        throw null;
                    }
                    webView.getSettings().setCacheMode(1);
                    return;
                }
                return;
            default:
                Checks.checkNotNullParameter(mainActivity, "this$0");
                WebView webView2 = mainActivity.webView;
                if (webView2 == null) {
                    Checks.throwUninitialized("webView");
                    throw null;
                }
                // Mode -1 (LOAD_DEFAULT) restores normal caching once the network is back.
                webView2.getSettings().setCacheMode(-1);
                View view = mainActivity.offlineView;
                if (view == null) {
                    Checks.throwUninitialized("offlineView");
                    throw null;
                }
                // The start page is reloaded only if the offline view was showing, so a page that
                // loaded normally is not interrupted.
                if (view.getVisibility() == View.VISIBLE) {
                    View view2 = mainActivity.offlineView;
                    if (view2 == null) {
                        Checks.throwUninitialized("offlineView");
                        throw null;
                    }
                    view2.setVisibility(View.GONE);
                    WebView webView3 = mainActivity.webView;
                    if (webView3 != null) {
                        webView3.loadUrl("https://fielddesk.example/app/");
                        return;
                    } else {
                        Checks.throwUninitialized("webView");
                        throw null;
                    }
                }
                return;
        }
    }
}
