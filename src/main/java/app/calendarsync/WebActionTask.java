/*
 * Runs one of three permission-dependent actions on the UI thread for a WebAppBridge's activity,
 * chosen by mode. Mode 0 asks for the notification permission on Android 13 and later when it is
 * missing, and otherwise schedules polling. Mode 1 clears the WebView's cache. Any other mode
 * starts tracking when location permission is held; otherwise it marks a request pending and asks
 * for fine and coarse location.
 */
package app.calendarsync;

import intrinsics.Checks;

import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.ContextCompat;

import app.android.util.AppSupport;

import sk.brilevan.app.MainActivity;

public final class WebActionTask implements Runnable {
    /**
     * 0 is notifications, 1 is the cache clear, and any other value is location tracking.
     */
    public final int mode;
    public final WebAppBridge bridge;

    public WebActionTask(WebAppBridge webAppBridge, int mode) {
        this.mode = mode;
        this.bridge = webAppBridge;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        WebAppBridge webAppBridge = this.bridge;
        switch (mode) {
            case 0:
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                MainActivity mainActivity = webAppBridge.activity;
                // POST_NOTIFICATIONS is a runtime permission only from API 33. Below that, or once
                // it is granted, polling is scheduled directly.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(mainActivity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    ActivityResultLauncher launcher = mainActivity.notificationPermissionLauncher;
                    if (launcher != null) {
                        // This path returns without scheduling polling itself.
                        launcher.launch("android.permission.POST_NOTIFICATIONS");
                        return;
                    } else {
                        Checks.throwUninitialized("notificationPermissionLauncher");
                        throw null;
                    }
                }
                AppSupport.schedulePolling(mainActivity);
                return;
            case 1:
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                WebView webView = webAppBridge.activity.webView;
                if (webView != null) {
                    // Passing false keeps the disk files and clears only the in-memory cache.
                    webView.clearCache(false);
                    return;
                } else {
                    Checks.throwUninitialized("webView");
                    throw null;
                }
            default:
                Checks.checkNotNullParameter(webAppBridge, "this$0");
                MainActivity trackingActivity = webAppBridge.activity;
                // With location permission already granted, no request is made and the activity
                // goes straight on to its notification and tracking step.
                if (trackingActivity.hasLocationPermission()) {
                    trackingActivity.requestNotificationPermissionAndTrack();
                    return;
                } else {
                    // The flag is set before the request is launched, so it is already true when
                    // the permission result comes back.
                    trackingActivity.geoPermissionPending = true;
                    ActivityResultLauncher locationLauncher = trackingActivity.locationPermissionLauncher;
                    if (locationLauncher != null) {
                        locationLauncher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                        return;
                    } else {
                        Checks.throwUninitialized("locationPermissionLauncher");
                        throw null;
                    }
                }
        }
    }
}
