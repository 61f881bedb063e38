/*
 * Routes the results of the main activity's result launchers back into the state the activity set
 * when each request began, with one instance per launcher and kind choosing the handler. Kind 0
 * answers a WebView file input with the picked or captured image, and kind 1 answers a page's
 * location prompt. Kind 2 and the default store whether calendar download or upload sync is
 * enabled and start that sync. Kind 3 starts tracking and polling, and kind 4 settles a page's
 * camera or microphone request. File chooser and page media results are dropped when nothing is
 * pending, because the fields are read and then cleared.
 */
package app.calendarsync;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.ArrayList;
import java.util.Map;

import app.android.util.AppSupport;

import intrinsics.Checks;

import listeners.PermissionResultListener;

import androidx.core.content.ContextCompat;

import sk.brilevan.app.LocationService;
import sk.brilevan.app.MainActivity;

public final class ActivityResultDispatcher implements ActivityResultCallback, PermissionResultListener {
    public final MainActivity activity;
    /**
     * Selects the handler: 0 file chooser, 1 location permissions, 2 calendar download, 3 tracking
     * start, 4 page media permissions, and any other value calendar upload.
     */
    public final int kind;

    public ActivityResultDispatcher(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    // kind selects which launcher result this instance handles.
    @Override
    public final void onActivityResult(Object obj) {
        int i = this.kind;
        MainActivity mainActivity = this.activity;
        boolean z = false;
        switch (i) {
            case 0:
                ActivityResult result = (ActivityResult) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // The callback field is cleared before it is answered, so a later result cannot
                // answer the same file input twice.
                Object obj_1 = mainActivity.filePathCallback;
                if (obj_1 != null) {
                    mainActivity.filePathCallback = null;
                    int i2 = result.getResultCode();
                    if (i2 == Activity.RESULT_OK) {
                        Intent intent = result.getData();
                        // Starts empty, so a successful result that has neither a data URI nor a
                        // camera URI still answers with an empty array rather than null.
                        Uri[] uriArr = new Uri[0];
                        // A picked file arrives as the intent's data. Without it, the result is
                        // taken as a camera capture into the cameraImageUri that MainChromeClient
                        // prepared.
                        if (((intent != null) ? intent.getData() : null) != null) {
                            Uri uri = intent.getData();
                            Checks.checkNotNull(uri);
                            uriArr = new Uri[]{uri};
                        } else {
                            Uri uri_1 = mainActivity.cameraImageUri;
                            if (uri_1 != null) {
                                uriArr = new Uri[]{uri_1};
                            }
                        }
                        ((ValueCallback) obj_1).onReceiveValue(uriArr);
                    } else {
                        ((ValueCallback) obj_1).onReceiveValue(new Uri[0]);
                    }
                    // Cleared on every answered path, so the next chooser does not reuse an old
                    // capture URI.
                    mainActivity.cameraImageUri = null;
                    return;
                }
                return;
            case 1:
                Map map = (Map) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                Boolean bool = Boolean.TRUE;
                // Either precise or approximate location counts as granted; for example,
                // fine=false and coarse=true gives z=true.
                if (Checks.equal(map.get("android.permission.ACCESS_FINE_LOCATION"), bool) || Checks.equal(map.get("android.permission.ACCESS_COARSE_LOCATION"), bool)) {
                    z = true;
                }
                GeolocationPermissions.Callback callback = mainActivity.geolocationCallback;
                if (callback != null) {
                    // The last argument is false, so the WebView does not retain the decision for
                    // the origin.
                    callback.invoke(mainActivity.pendingUrl, z, false);
                }
                mainActivity.geolocationCallback = null;
                mainActivity.pendingUrl = null;
                // Tracking continues to the notification step only when a location grant ends a
                // flow that set geoPermissionPending; the flag is reset first so the step runs
                // once.
                if (z && mainActivity.geoPermissionPending) {
                    mainActivity.geoPermissionPending = false;
                    mainActivity.requestNotificationPermissionAndTrack();
                    return;
                }
                return;
            case 2:
                Map map_1 = (Map) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // The result map is not read; the permission is re-checked directly, so a partial
                // grant counts only if hasCalendarPermissions accepts it.
                boolean hasCalendarPermissions = CalendarSync.hasCalendarPermissions(mainActivity);
                CalendarSync.setCalendarEnabled(mainActivity, hasCalendarPermissions);
                if (hasCalendarPermissions) {
                    // The sync runs off the main thread; MainActivityRunnable kind 2 downloads the
                    // events and posts a toast with the count.
                    new Thread(new MainActivityRunnable(mainActivity, 2)).start();
                    return;
                } else {
                    // Shows a long toast when permission is missing; the stored setting has
                    // already been switched off on the line above.
                    Toast.makeText(mainActivity, "Bez povolenia kalendara sa zakazky do telefonu neulozia", Toast.LENGTH_LONG).show();
                    return;
                }
            case 3:
                Boolean bool_1 = (Boolean) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // The Boolean result is ignored. Tracking starts only with a stored token and
                // location permission, while polling is scheduled in every case.
                if (LocationService.Companion.hasToken(mainActivity) && mainActivity.hasLocationPermission()) {
                    AppSupport.startTracking(mainActivity);
                }
                AppSupport.schedulePolling(mainActivity);
                return;
            case 4:
                Map map_2 = (Map) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                PermissionRequest permissionRequest = mainActivity.permissionRequest;
                if (permissionRequest != null) {
                    mainActivity.permissionRequest = null;
                    // Each WebView resource is mapped to its Android permission and kept only if
                    // that permission is now granted, and unknown resources are dropped; for
                    // example, audio plus video with only CAMERA granted grants just
                    // VIDEO_CAPTURE.
                    String[] resources = permissionRequest.getResources();
                    Checks.checkNotNullExpressionValue(resources, "getResources(...)");
                    ArrayList arrayList = new ArrayList();
                    for (String str : resources) {
                        Checks.checkNotNull(str);
                        String string = null;
                        if (Checks.equal(str, "android.webkit.resource.AUDIO_CAPTURE")) {
                            string = "android.permission.RECORD_AUDIO";
                        } else if (Checks.equal(str, "android.webkit.resource.VIDEO_CAPTURE")) {
                            string = "android.permission.CAMERA";
                        }
                        if (string != null && ContextCompat.checkSelfPermission(mainActivity, string) == PackageManager.PERMISSION_GRANTED) {
                            arrayList.add(str);
                        }
                    }
                    String[] strArr = (String[]) arrayList.toArray(new String[0]);
                    // An empty result denies the request rather than granting nothing.
                    if (strArr.length != 0) {
                        permissionRequest.grant(strArr);
                        return;
                    } else {
                        permissionRequest.deny();
                        return;
                    }
                }
                return;
            default:
                Map map_3 = (Map) obj;
                Checks.checkNotNullParameter(mainActivity, "this$0");
                // Mirrors case 2 for the upload direction; MainActivityRunnable kind 1 uploads the
                // events and toasts the count.
                boolean hasCalendarPermissions_1 = CalendarSync.hasCalendarPermissions(mainActivity);
                CalendarSync.setCalendarImportEnabled(mainActivity, hasCalendarPermissions_1);
                if (hasCalendarPermissions_1) {
                    new Thread(new MainActivityRunnable(mainActivity, 1)).start();
                    return;
                } else {
                    Toast.makeText(mainActivity, "Bez povolenia kalendara sa udalosti z telefonu neodoslu", Toast.LENGTH_LONG).show();
                    return;
                }
        }
    }
}
