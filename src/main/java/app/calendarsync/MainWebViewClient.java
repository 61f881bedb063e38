/*
 * Keeps the main activity's loading and offline views in step with WebView navigation and decides
 * which links stay inside it. A finished page hides the progress bar and the offline view and
 * stops the pull-to-refresh spinner. A failed main-frame load shows the offline view instead.
 * Navigation to the app's own host over https stays in the WebView, and any other link goes to the
 * activity's external opener.
 */
package app.calendarsync;

import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import intrinsics.Checks;

import sk.brilevan.app.MainActivity;

public final class MainWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public MainWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        MainActivity activity = this.activity;
        View progressBar = activity.progressBar;
        if (progressBar == null) {
            Checks.throwUninitialized("progressBar");
            throw null;
        }
        progressBar.setVisibility(View.GONE);
        View offlineView = activity.offlineView;
        if (offlineView == null) {
            Checks.throwUninitialized("offlineView");
            throw null;
        }
        // Hidden on every finished load, so a retry that succeeds clears an earlier error screen.
        offlineView.setVisibility(View.GONE);
        SwipeRefreshLayout swipeRefresh = activity.swipeRefresh;
        if (swipeRefresh == null) {
            Checks.throwUninitialized("swipeRefresh");
            throw null;
        }
        // Stops the spinner whether the load began from a pull or not.
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public final void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // Failures of subresources such as images are ignored; only a failed page load switches to
        // the offline view.
        if (request != null && request.isForMainFrame()) {
            MainActivity activity = this.activity;
            View offlineView = activity.offlineView;
            if (offlineView == null) {
                Checks.throwUninitialized("offlineView");
                throw null;
            }
            offlineView.setVisibility(View.VISIBLE);
            View progressBar = activity.progressBar;
            if (progressBar == null) {
                Checks.throwUninitialized("progressBar");
                throw null;
            }
            progressBar.setVisibility(View.GONE);
        }
    }

    // Pages of the app's own site stay in the WebView; other links open externally.
    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        boolean handled = false;
        if (request != null) {
            Uri url = request.getUrl();
            if (url != null) {
                String s = url.toString();
                if (s != null) {
                    // Scheme and host must match exactly, so plain http or a subdomain opens
                    // externally; returning false lets the WebView load the page itself.
                    if ("https".equals(url.getScheme()) && "fielddesk.example".equals(url.getHost())) {
                        return false;
                    }
                    activity.openExternalLink(s);
                    handled = true;
                }
            }
        }
        // True tells the WebView the navigation was taken over; a null request or URL returns
        // false and loads normally.
        return handled;
    }
}
