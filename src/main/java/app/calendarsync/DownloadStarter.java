/*
 * Hands WebView download requests to the activity's external-link opener, so files are fetched
 * outside the WebView; only URLs starting with "http", which includes https, are passed on, and
 * others are ignored.
 */
package app.calendarsync;

import android.webkit.DownloadListener;

import intrinsics.Checks;

import sk.brilevan.app.MainActivity;

public final class DownloadStarter implements DownloadListener {
    public final MainActivity activity;

    public DownloadStarter(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        MainActivity activity = this.activity;
        Checks.checkNotNullParameter(activity, "this$0");
        Checks.checkNotNull(url);
        if (url.startsWith("http")) {
            activity.openExternalLink(url);
        }
    }
}
