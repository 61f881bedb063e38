package app.calendarsync;

import android.os.Build;
import android.webkit.WebView;

import app.android.util.AppSupport;

import sk.brilevan.app.MainActivity;
import sk.brilevan.app.NotificationPoller;

/**
 * mode 0 asks for notification permission or schedules polling, 1 clears the WebView cache, and
 * any other value starts the location then notification permission chain.
 */
public final class WebActionTask implements Runnable {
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
                h1.a_2.l(webAppBridge, "this$0");
                MainActivity mainActivity = webAppBridge.activity;
                mainActivity.getClass();
                // Below API 33 notifications need no runtime permission, so polling is scheduled
                // at once. When the permission is missing, only the prompt is launched here.
                // startNotifications has already scheduled polling before posting this task.
                if (Build.VERSION.SDK_INT >= 33 && w.f_2.a(mainActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    androidx.activity.result.e_2 launcher = mainActivity.notificationPermissionLauncher;
                    if (launcher != null) {
                        launcher.u("android.permission.POST_NOTIFICATIONS");
                        return;
                    } else {
                        h1.a_2.J("notificationPermissionLauncher");
                        throw null;
                    }
                }
                NotificationPoller.Companion.getClass();
                AppSupport.schedulePolling(mainActivity);
                return;
            case 1:
                h1.a_2.l(webAppBridge, "this$0");
                WebView webView = webAppBridge.activity.webView;
                if (webView != null) {
                    // false keeps the disk cache files, so only the in-memory cache is cleared.
                    webView.clearCache(false);
                    return;
                } else {
                    h1.a_2.J("webView");
                    throw null;
                }
            default:
                h1.a_2.l(webAppBridge, "this$0");
                MainActivity trackingActivity = webAppBridge.activity;
                // Notification permission is requested only after location is granted. Without
                // location, the location prompt goes first and the pending flag is set before
                // launching it.
                if (trackingActivity.hasLocationPermission()) {
                    trackingActivity.requestNotificationPermission();
                    return;
                } else {
                    trackingActivity.geoPermissionPending = true;
                    androidx.activity.result.e_2 locationLauncher = trackingActivity.locationPermissionLauncher;
                    if (locationLauncher != null) {
                        locationLauncher.u(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
                        return;
                    } else {
                        h1.a_2.J("locationPermissionLauncher");
                        throw null;
                    }
                }
        }
    }
}
