package helpers;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import app.calendarsync.MimeFileOutput;

import kotlin.jvm.internal.Ref;

import sk.brilevan.app.MainActivity;

/**
 * Last step of a file save, on the UI thread: says where a published file went, then opens the
 * file for viewing through a chooser.
 */
public final class ShareFileOpener implements Runnable {
    public final Ref.BooleanRef savedToDownloads;
    public final MainActivity activity;
    public final MimeFileOutput upload;
    public final Uri uri;
    public final String mime;

    public ShareFileOpener(Ref.BooleanRef savedToDownloads, MainActivity activity, MimeFileOutput upload, Uri uri, String mime) {
        this.savedToDownloads = savedToDownloads;
        this.activity = activity;
        this.upload = upload;
        this.uri = uri;
        this.mime = mime;
    }

    @Override
    public final void run() {
        if (savedToDownloads.element) {
            Toast.makeText(activity, "Ulozene do Downloads/BrileVan: " + upload.file.getName(), Toast.LENGTH_LONG).show();
        }
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uri, mime);
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(Intent.createChooser(view, "Otvorit subor"));
    }
}
