/*
 * Connects the WebView's browser-side requests to the main activity: location prompts, camera and
 * microphone requests, load progress, and file inputs. When the Android permission is already
 * held, the request is answered at once. Otherwise the callback or request is stored in an
 * activity field and a permission launcher or dialog is started; ActivityResultDispatcher later
 * reads and clears that field to answer. File inputs follow the same pattern through
 * filePathCallback and cameraImageUri, and the dispatcher's kind 0 handler delivers the chosen
 * URIs.
 */
package app.calendarsync;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;

import tasks.PermissionDialogTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import intrinsics.Checks;

import androidx.core.content.ContextCompat;

import sk.brilevan.app.MainActivity;

public final class MainChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainChromeClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        MainActivity activity = this.activity;
        // With location already granted, the origin is allowed at once and the choice is not
        // retained.
        if (activity.hasLocationPermission()) {
            if (callback != null) {
                callback.invoke(origin, true, false);
            }
        } else {
            // Remember the prompt until the permission result arrives.
            activity.pendingUrl = origin;
            activity.geolocationCallback = callback;
            ActivityResultLauncher launcher = activity.locationPermissionLauncher;
            if (launcher == null) {
                Checks.throwUninitialized("locationPermissionLauncher");
                throw null;
            }
            // Both permissions are requested together; the dispatcher's kind 1 handler accepts
            // either one.
            launcher.launch(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"});
        }
    }

    // Only camera and microphone requests from the app's own host are considered.
    @Override
    public final void onPermissionRequest(PermissionRequest request) {
        if (request == null) {
            return;
        }
        Uri origin = request.getOrigin();
        if (origin != null) {
            String host = origin.getHost();
            // Accepts the bare host and any subdomain of it, because a subdomain must end with a
            // dot followed by the host.
            if (host != null && (host.equals("fielddesk.example") || host.endsWith(".fielddesk.example"))) {
                String[] resources = request.getResources();
                Checks.checkNotNullExpressionValue(resources, "getResources(...)");
                // Only the capture resources are kept; other resource kinds are dropped, and a
                // request with nothing left is denied.
                ArrayList list = new ArrayList();
                for (String s : resources) {
                    if (Checks.equal(s, "android.webkit.resource.AUDIO_CAPTURE")
                            || Checks.equal(s, "android.webkit.resource.VIDEO_CAPTURE")) {
                        list.add(s);
                    }
                }
                if (list.isEmpty()) {
                    request.deny();
                    return;
                }
                // Each kept resource maps to one Android permission: AUDIO_CAPTURE to RECORD_AUDIO
                // and VIDEO_CAPTURE to CAMERA.
                ArrayList permissions = new ArrayList();
                Iterator iterator = list.iterator();
                MainActivity activity;
                while (true) {
                    boolean hasNext = iterator.hasNext();
                    // activity is assigned on every pass, including the last, so it is set for the
                    // permission checks after the loop.
                    activity = this.activity;
                    if (!hasNext) {
                        break;
                    }
                    String s = (String) iterator.next();
                    Checks.checkNotNull(s);
                    String permission;
                    if (Checks.equal(s, "android.webkit.resource.AUDIO_CAPTURE")) {
                        permission = "android.permission.RECORD_AUDIO";
                    } else if (Checks.equal(s, "android.webkit.resource.VIDEO_CAPTURE")) {
                        permission = "android.permission.CAMERA";
                    } else {
                        permission = null;
                    }
                    if (permission != null) {
                        permissions.add(permission);
                    }
                }
                ArrayList missing = new ArrayList();
                for (Object o : permissions) {
                    if (ContextCompat.checkSelfPermission(activity, (String) o) != PackageManager.PERMISSION_GRANTED) {
                        missing.add(o);
                    }
                }
                // When every needed permission is held, the filtered resources are granted without
                // any prompt.
                if (missing.isEmpty()) {
                    request.grant((String[]) list.toArray(new String[0]));
                    return;
                }
                // Only one page request can be pending, so an older one is denied and its page is
                // not left waiting.
                PermissionRequest previousRequest = activity.permissionRequest;
                if (previousRequest != null) {
                    previousRequest.deny();
                }
                activity.permissionRequest = request;
                // The dialog for the missing permissions is started on the UI thread; the request
                // stored above is the one ActivityResultDispatcher kind 4 later reads, clears and
                // settles.
                activity.runOnUiThread(new PermissionDialogTask(activity, 11, missing));
                return;
            }
        }
        // Requests with no origin, no host or a foreign host are denied.
        request.deny();
    }

    @Override
    public final void onProgressChanged(WebView view, int newProgress) {
        MainActivity activity = this.activity;
        ProgressBar bar = activity.progressBar;
        if (bar == null) {
            Checks.throwUninitialized("progressBar");
            throw null;
        }
        bar.setProgress(newProgress);
        // The bar hides at 100 and shows for any lower value, so each new load makes it visible
        // again.
        if (newProgress == 100) {
            View progressView = activity.progressBar;
            if (progressView == null) {
                Checks.throwUninitialized("progressBar");
                throw null;
            }
            progressView.setVisibility(View.GONE);
        } else {
            View progressView = activity.progressBar;
            if (progressView == null) {
                Checks.throwUninitialized("progressBar");
                throw null;
            }
            progressView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback,
            WebChromeClient.FileChooserParams params) {
        MainActivity activity = this.activity;
        ValueCallback previousCallback = activity.filePathCallback;
        // A chooser that is still pending is answered with an empty result first, because the
        // field holds only one callback and the older page input would otherwise never hear back.
        if (previousCallback != null) {
            previousCallback.onReceiveValue(new Uri[0]);
        }
        activity.filePathCallback = filePathCallback;
        String[] acceptTypes;
        if (params != null) {
            acceptTypes = params.getAcceptTypes();
        } else {
            acceptTypes = null;
        }
        if (acceptTypes == null) {
            acceptTypes = new String[0];
        }
        boolean acceptsImages = false;
        for (String s : acceptTypes) {
            Checks.checkNotNull(s);
            // For example, accept types of application/pdf and image/png set acceptsImages; an
            // empty list leaves it false and uses the generic chooser path.
            if (s.startsWith("image/") || Checks.equal(s, "image/*")) {
                acceptsImages = true;
                break;
            }
        }
        // isCaptureEnabled reflects the input's capture attribute; together with an image type it
        // goes straight to the camera with no picker.
        boolean captureEnabled = params != null && params.isCaptureEnabled();
        if (acceptsImages && captureEnabled) {
            // Direct camera capture into a file shared through the FileProvider.
            File file = activity.createImageFile();
            if (file != null) {
                // The authority is the package name plus .fileprovider, which has to match the
                // app's declared FileProvider or getUriForFile throws.
                activity.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", activity.cameraImageUri);
                ActivityResultLauncher launcher = activity.fileChooserLauncher;
                if (launcher == null) {
                    Checks.throwUninitialized("fileChooserLauncher");
                    throw null;
                }
                launcher.launch(intent);
            } else {
                // Without a capture file nothing opens, so the page's input is answered as
                // cancelled.
                activity.filePathCallback = null;
                filePathCallback.onReceiveValue(null);
            }
        } else if (acceptsImages) {
            // Image picker, offering the camera as an extra choice when a file can be created.
            File file = activity.createImageFile();
            ArrayList list = new ArrayList();
            if (file != null) {
                // cameraImageUri is set before launching, so the dispatcher can return it when the
                // result carries no data URI.
                activity.cameraImageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra("output", activity.cameraImageUri);
                list.add(intent);
            }
            Intent intent = new Intent("android.intent.action.GET_CONTENT");
            intent.addCategory("android.intent.category.OPENABLE");
            intent.setType("image/*");
            // The camera intent is added as an initial choice next to the content picker in the
            // same chooser.
            Intent chooser = Intent.createChooser(intent, "Vybra\u0165 fotku");
            if (!list.isEmpty()) {
                chooser.putExtra("android.intent.extra.INITIAL_INTENTS", (Parcelable[]) list.toArray(new Intent[0]));
            }
            ActivityResultLauncher launcher = activity.fileChooserLauncher;
            if (launcher == null) {
                Checks.throwUninitialized("fileChooserLauncher");
                throw null;
            }
            launcher.launch(chooser);
        } else {
            Intent intent;
            if (params != null) {
                // For other types, the WebView builds the intent from the input's own parameters.
                intent = params.createIntent();
            } else {
                intent = null;
            }
            if (intent == null) {
                // Returning false tells the WebView that no chooser was shown for this input.
                return false;
            }
            ActivityResultLauncher launcher = activity.fileChooserLauncher;
            if (launcher == null) {
                Checks.throwUninitialized("fileChooserLauncher");
                throw null;
            }
            launcher.launch(intent);
        }
        // Returning true means the stored callback will be answered later by the dispatcher's kind
        // 0 handler.
        return true;
    }
}
