/*
 * Exposes app functions to JavaScript in the WebView through @JavascriptInterface methods, all
 * acting on one MainActivity. Methods that touch permissions, dialogs or the WebView post a
 * UiActionTask or WebActionTask to the UI thread, because bridge calls do not arrive on it;
 * preference reads and writes run directly. File saving takes three calls that share the static
 * PendingUploads.pending map: fileBegin opens a cache file and returns an id, fileChunk appends
 * base64 data, and fileEnd closes the file, places or shares it, and hands it to ShareFileOpener
 * on the UI thread.
 */
package app.calendarsync;

import intrinsics.Checks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import helpers.ShareFileOpener;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import app.android.util.AppSupport;

import sk.brilevan.app.LocationService;
import sk.brilevan.app.MainActivity;
import sk.brilevan.app.NotificationPoller;

public final class WebAppBridge {
    public final MainActivity activity;

    public WebAppBridge(MainActivity activity) {
        Checks.checkNotNullParameter(activity, "activity");
        this.activity = activity;
    }

    @JavascriptInterface
    public final String appVersion() {
        // Hard-coded; the same literal appears in the messages of UpdateDialogTask.
        return "2.30.0";
    }

    @JavascriptInterface
    public final void checkForUpdate(boolean manual) {
        // true marks a user-requested check, which bypasses the six-hour limit and reports every
        // outcome.
        this.activity.runOnUiThread(new UiActionTask(this, manual, 2));
    }

    @JavascriptInterface
    public final void clearCache() {
        this.activity.runOnUiThread(new WebActionTask(this, 1));
    }

    @JavascriptInterface
    public final String fileBegin(String name, String mime) throws FileNotFoundException {
        Checks.checkNotNullParameter(name, "name");
        Checks.checkNotNullParameter(mime, "mime");
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "activity");
        // Every upload shares cache/shared, and old files there are pruned each time a new upload
        // begins.
        File sharedDir = new File(mainActivity.getCacheDir(), "shared");
        sharedDir.mkdirs();
        File[] cachedFiles = sharedDir.listFiles();
        if (cachedFiles != null) {
            // Files older than a day are removed.
            ArrayList expiredFiles = new ArrayList();
            for (File cachedFile : cachedFiles) {
                if (System.currentTimeMillis() - cachedFile.lastModified() > 86400000) {
                    expiredFiles.add(cachedFile);
                }
            }
            // Files are deleted only after the listing loop has finished; a delete that fails is
            // ignored.
            Iterator it = expiredFiles.iterator();
            while (it.hasNext()) {
                ((File) it.next()).delete();
            }
        }
        // Each backslash, slash, colon, asterisk, question mark, double quote, angle bracket,
        // vertical bar or control character becomes an underscore.
        Pattern pattern = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");
        Checks.checkNotNullExpressionValue(pattern, "compile(...)");
        String sanitized = pattern.matcher(name).replaceAll("_");
        Checks.checkNotNullExpressionValue(sanitized, "replaceAll(...)");
        String trimmed = StringsKt.trim(sanitized).toString();
        Checks.checkNotNullParameter(trimmed, "<this>");
        // Keeps the last 120 characters so the extension survives: a 150-character name loses its
        // first 30, while a 50-character name gives keep 50 and substring(0) keeps it whole.
        int length = trimmed.length();
        int keep = 120;
        if (120 > length) {
            keep = length;
        }
        String fileName = trimmed.substring(length - keep);
        Checks.checkNotNullExpressionValue(fileName, "substring(...)");
        // A name that is empty after sanitizing and trimming becomes "subor".
        if (StringsKt.isBlank(fileName)) {
            fileName = "subor";
        }
        // A name that already exists is overwritten, because FileOutputStream truncates the file.
        File file = new File(sharedDir, fileName);
        String uploadId = UUID.randomUUID().toString();
        Checks.checkNotNullExpressionValue(uploadId, "toString(...)");
        // The stream stays open until fileEnd removes this entry; the random UUID keeps concurrent
        // uploads apart, even when they share a file name.
        PendingUploads.pending.put(uploadId, new MimeFileOutput(file, mime, new FileOutputStream(file)));
        return uploadId;
    }

    @JavascriptInterface
    public final void fileChunk(String id, String base64) throws IOException {
        Checks.checkNotNullParameter(id, "id");
        Checks.checkNotNullParameter(base64, "base64");
        MimeFileOutput mimeFileOutput = (MimeFileOutput) PendingUploads.pending.get(id);
        // Chunks for an unknown or already finished id are dropped silently.
        if (mimeFileOutput == null) {
            return;
        }
        OutputStream outputStream = mimeFileOutput.stream;
        if (outputStream != null) {
            // Each chunk is decoded on its own, so every chunk must be complete base64; malformed
            // input throws IllegalArgumentException to the caller.
            outputStream.write(Base64.decode(base64, Base64.DEFAULT));
        }
    }

    @JavascriptInterface
    public final void fileEnd(String id) throws IOException {
        Checks.checkNotNullParameter(id, "id");
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "activity");
        // Removing the entry first means a second fileEnd with the same id does nothing.
        MimeFileOutput upload = (MimeFileOutput) PendingUploads.pending.remove(id);
        if (upload == null) {
            return;
        }
        upload.stream.close();
        File file = upload.file;
        Checks.checkNotNullParameter(file, "<this>");
        String fileName = file.getName();
        Checks.checkNotNullExpressionValue(fileName, "getName(...)");
        // For example "Report.PDF" gives "pdf", and a name without a dot gives an empty extension.
        String extension = StringsKt.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
        Checks.checkNotNullExpressionValue(extension, "toLowerCase(...)");
        // Parameters are dropped, so "text/plain; charset=utf-8" becomes "text/plain". An empty
        // type falls back to the extension lookup and then to application/octet-stream.
        String mime = StringsKt.trim(StringsKt.substringBefore(upload.mime, ';', upload.mime)).toString();
        if (StringsKt.isBlank(mime)) {
            String mimeFromExtension = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            mime = mimeFromExtension == null ? "application/octet-stream" : mimeFromExtension;
        }
        // Tells ShareFileOpener whether the file was stored in Downloads; it stays false on the
        // FileProvider paths.
        Ref.BooleanRef savedToDownloads = new Ref.BooleanRef();
        Uri uri;
        Uri inserted = null;
        // From Android 10 the file is copied into Downloads; otherwise, or when that fails, it is shared through the FileProvider.
        try {
            if (Build.VERSION.SDK_INT < 29) {
                // The authority is the package name plus ".fileprovider", so the app's declared
                // provider must use it.
                uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
            } else {
                ContentResolver contentResolver = mainActivity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put("_display_name", file.getName());
                values.put("mime_type", mime);
                values.put("relative_path", Environment.DIRECTORY_DOWNLOADS + "/BrileVan");
                // While is_pending is 1, the entry stays hidden from other apps until the copy
                // finishes.
                values.put("is_pending", Integer.valueOf(1));
                uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                // Kept separately so the catch block can delete a partial entry, since uri is
                // reassigned there.
                inserted = uri;
                // A null from insert throws here and is caught below, which falls back to sharing.
                Checks.checkNotNull(uri);
                OutputStream output = contentResolver.openOutputStream(uri);
                Checks.checkNotNull(output);
                try {
                    InputStream input = new FileInputStream(file);
                    try {
                        byte[] buffer = new byte[8192];
                        // Copies in 8 KB blocks until read returns -1.
                        for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                            output.write(buffer, 0, read);
                        }
                    } catch (Throwable error) {
                        // closeFinally closes the stream and rethrows the original error, much
                        // like try-with-resources.
                        CloseableKt.closeFinally(input, error);
                        throw error;
                    }
                    CloseableKt.closeFinally(input, null);
                } catch (Throwable error) {
                    CloseableKt.closeFinally(output, error);
                    throw error;
                }
                CloseableKt.closeFinally(output, null);
                ContentValues doneValues = new ContentValues();
                doneValues.put("is_pending", Integer.valueOf(0));
                // Clearing is_pending publishes the finished file in Downloads.
                contentResolver.update(uri, doneValues, null, null);
                // Set only after the copy and the update have both succeeded.
                savedToDownloads.element = true;
            }
            Checks.checkNotNull(uri);
        } catch (Exception e) {
            // A half-copied Downloads entry is removed before the file is shared instead.
            if (inserted != null) {
                mainActivity.getContentResolver().delete(inserted, null, null);
            }
            // If getUriForFile fails here as well, the exception leaves fileEnd and nothing is
            // opened.
            uri = FileProvider.getUriForFile(mainActivity, mainActivity.getPackageName() + ".fileprovider", file);
            Checks.checkNotNull(uri);
        }
        mainActivity.runOnUiThread(new ShareFileOpener(savedToDownloads, mainActivity, upload, uri, mime));
    }

    @JavascriptInterface
    public final boolean isOnline() {
        return this.activity.isOnline();
    }

    @JavascriptInterface
    public final boolean isTracking() {
        return LocationService.Companion.hasToken(this.activity);
    }

    @JavascriptInterface
    public final boolean notificationsEnabled() {
        return NotificationPoller.Companion.hasToken(this.activity);
    }

    @JavascriptInterface
    public final boolean phoneCalendarEnabled() {
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "ctx");
        // True only when the stored flag and the calendar permissions both hold, so revoked
        // permissions read as off.
        return mainActivity.getSharedPreferences("sm_notify", 0).getBoolean("calendar", false) && CalendarSync.hasCalendarPermissions(mainActivity);
    }

    @JavascriptInterface
    public final boolean phoneCalendarImportEnabled() {
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "ctx");
        return mainActivity.getSharedPreferences("sm_notify", 0).getBoolean("calendar_import", false) && CalendarSync.hasCalendarPermissions(mainActivity);
    }

    @JavascriptInterface
    public final String platform() {
        return "android";
    }

    @JavascriptInterface
    public final void setPhoneCalendar(boolean enabled) {
        // Mode 1 toggles calendar sync; mode 0 in setPhoneCalendarImport toggles import.
        this.activity.runOnUiThread(new UiActionTask(this, enabled, 1));
    }

    @JavascriptInterface
    public final void setPhoneCalendarImport(boolean enabled) {
        this.activity.runOnUiThread(new UiActionTask(this, enabled, 0));
    }

    @JavascriptInterface
    public final void startNotifications(String token, String endpoint, int interval) {
        Checks.checkNotNullParameter(token, "token");
        Checks.checkNotNullParameter(endpoint, "endpoint");
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "ctx");
        // An interval below 15 is raised to 15, so 5 becomes 15 while 30 is kept.
        if (interval < 15) {
            interval = 15;
        }
        // Written with apply before scheduling; the notification permission check then follows on
        // the UI thread through WebActionTask mode 0.
        mainActivity.getSharedPreferences("sm_notify", 0).edit().putString("token", token).putString("endpoint", endpoint).putInt("interval", interval).apply();
        AppSupport.schedulePolling(mainActivity);
        this.activity.runOnUiThread(new WebActionTask(this, 0));
    }

    @JavascriptInterface
    public final void startTracking(String token, String endpoint, int interval, String workStart, String workEnd, String workDaysJson) {
        Checks.checkNotNullParameter(token, "token");
        Checks.checkNotNullParameter(endpoint, "endpoint");
        Checks.checkNotNullParameter(workStart, "workStart");
        Checks.checkNotNullParameter(workEnd, "workEnd");
        Checks.checkNotNullParameter(workDaysJson, "workDaysJson");
        MainActivity mainActivity = this.activity;
        Checks.checkNotNullParameter(mainActivity, "ctx");
        // Unlike startNotifications, the interval is stored here without a lower bound.
        mainActivity.getSharedPreferences("gps_tracking", 0).edit().putString("token", token).putString("endpoint", endpoint).putInt("interval", interval).putString("work_start", workStart).putString("work_end", workEnd).putString("work_days", workDaysJson).apply();
        // Mode 2 starts tracking when location permission is held, and otherwise requests it.
        this.activity.runOnUiThread(new WebActionTask(this, 2));
    }

    @JavascriptInterface
    public final void stopNotifications() {
        // Only the stored preferences are cleared here; no task is posted.
        NotificationPoller.Companion.clearPreferences(this.activity);
    }

    @JavascriptInterface
    public final void stopTracking() {
        Context context = this.activity;
        // Preferences are cleared before the stop intent is sent, so the stored tracking settings
        // are already gone when the service receives STOP_TRACKING.
        LocationService.Companion.clearPreferences(context);
        Checks.checkNotNullParameter(context, "ctx");
        context.startService(new Intent(context, LocationService.class).setAction("sk.brilevan.app.STOP_TRACKING"));
    }
}
