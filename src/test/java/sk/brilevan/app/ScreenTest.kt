/*
 * Drives MainActivity's WebView clients directly through Robolectric shadows and checks what the
 * activity does in response. The small fake classes at the top replace WebView framework types:
 * request builds a WebResourceRequest, Answer records grant and deny on a PermissionRequest,
 * Chooser supplies FileChooserParams, and Replies records every value handed to the page's file
 * callback. Tests call onProgressChanged, onReceivedError, shouldOverrideUrlLoading,
 * onShowFileChooser and the permission callbacks. They then assert on shadow state, started
 * intents, toasts and view visibility. Several flows run in two steps: the OS prompt is settled
 * with answerPermissions, or an activity result is delivered with receiveResult.
 */
package sk.brilevan.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.WorkManager
import app.calendarsync.WebAppBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ScreenTest : AppTest() {

    /**
     * Only the URL and the main-frame flag vary. The request is always a GET with a gesture and no
     * redirect.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * grant keeps the granted array, and deny counts its calls, so a test can tell a denial from
     * no answer at all.
     */
    private class Answer(private val host: String, private val wants: Array<String>) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = 0
        override fun getOrigin(): Uri = Uri.parse("https://$host/")
        override fun getResources() = wants
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied++ }
    }

    private class Chooser(private val types: Array<String>, private val capture: Boolean) : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
    }

    /**
     * Each callback value is recorded, including null, so tests can check both how many answers
     * arrived and what each one held.
     */
    private class Replies : ValueCallback<Array<Uri>> {
        val values = mutableListOf<Array<Uri>?>()
        override fun onReceiveValue(value: Array<Uri>?) { values.add(value) }
    }

    @Test
    fun startLoadsTheAppWithTheBridgeAndSchedulesWork() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        assertEquals("https://fielddesk.example/app/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("BrileVanNative") is WebAppBridge)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        // The user agent ends with the app's marker and version, so the page can detect the native
        // shell.
        assertTrue(settings.userAgentString.endsWith(" BrileVan/2.30.0"))
        // Launching also enqueues the update check as exactly one unique work item.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sm_update_check").get().size)
    }

    @Test
    fun deepLinksOfTheAppsOwnSiteLoadAtStartAndFromANotificationTap() {
        val page = "https://fielddesk.example/app/orders/7"
        // A launch intent whose open_url is on the app's own host loads that page instead of the
        // start URL.
        val controller = launch(Intent().putExtra("open_url", page))
        val web = shadowOf(controller.get().webView)
        assertEquals(page, web.lastLoadedUrl)

        // A link to another host, delivered through a new intent, is ignored, and the last loaded
        // URL stays the same.
        controller.newIntent(Intent().putExtra("open_url", "https://evil.example/app/"))
        assertEquals(page, web.lastLoadedUrl)
        controller.newIntent(Intent().putExtra("open_url", "https://fielddesk.example/app/tasks"))
        assertEquals("https://fielddesk.example/app/tasks", web.lastLoadedUrl)
    }

    @Test
    fun progressBarFollowsTheLoadAndPullToRefreshReloads() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        // Below 100 the bar shows the progress value; at 100 it is hidden.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(40, activity.progressBar.progress)
        assertEquals(View.VISIBLE, activity.progressBar.visibility)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, activity.progressBar.visibility)

        // SwipeRefreshLayout has no public getter for its listener, so the private mListener field
        // is read by reflection. A renamed field in the library breaks this line.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(activity.swipeRefresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
    }

    @Test
    fun aMainFrameErrorShowsTheOfflineViewAndRetryReloads() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "offline"
        }
        // An error on a subresource leaves the offline view hidden; only a main-frame error shows
        // it.
        client.onReceivedError(activity.webView, request("https://fielddesk.example/app/img.png", mainFrame = false), error)
        assertEquals(View.GONE, activity.offlineView.visibility)
        client.onReceivedError(activity.webView, request("https://fielddesk.example/app/"), error)
        assertEquals(View.VISIBLE, activity.offlineView.visibility)

        // With about:blank as the current history entry, the retry button hides the offline view
        // and loads the start URL again.
        shadowOf(activity.webView).pushEntryToHistory("about:blank")
        ((activity.offlineView as LinearLayout).getChildAt(0) as Button).performClick()
        assertEquals(View.GONE, activity.offlineView.visibility)
        assertEquals("https://fielddesk.example/app/", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun ownPagesStayInsideAndOtherLinksAndDownloadsOpenOutside() {
        val activity = launch().get()
        val client = shadowOf(activity.webView).webViewClient
        // Returning false keeps the app's own pages in the WebView. Another host returns true and
        // opens in a browsable ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://fielddesk.example/app/x")))
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://maps.example/place")))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://maps.example/place", opened.dataString)
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE))

        // Downloads are not handled in the WebView; the URL is opened with ACTION_VIEW.
        shadowOf(activity.webView).downloadListener.onDownloadStart("https://files.example/a.pdf", "ua", "", "application/pdf", 10)
        assertEquals("https://files.example/a.pdf", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun anIntentLinkWithoutAnAppFallsBackToItsBrowserUrlElseAToast() {
        val activity = launch().get()
        // checkActivities(true) makes startActivity throw when nothing resolves the intent, so the
        // fallback paths actually run.
        shadowOf(app).checkActivities(true)
        // The intent link has no matching app, but it carries a browser fallback URL, so no toast
        // appears.
        activity.openExternalLink("intent://scan/#Intent;scheme=zxing;package=com.scanner;S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end")
        assertNull(ShadowToast.getLatestToast())
        // A bare unknown scheme has no fallback and ends in the toast.
        activity.openExternalLink("zxing://scan")
        assertEquals("Na tento odkaz nemate v telefone aplikaciu", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backWalksTheHistoryAndStateSurvivesRecreation() {
        val controller = launch()
        val activity = controller.get()
        // While the WebView can go back, back calls goBack and does not finish the activity.
        shadowOf(activity.webView).setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The callback count is taken before recreation so it can be compared after.
        val callbacks = connectivity.networkCallbacks.size
        controller.recreate()
        // Restored from the saved state, not loaded anew.
        assertNull(shadowOf(controller.get().webView).lastLoadedUrl)
        // The destroyed activity's network callback is gone; only the new one's stays.
        assertEquals(callbacks, connectivity.networkCallbacks.size)
    }

    @Test
    fun fileChooserAnswersThePageExactlyOnce() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val first = Replies()
        // An image type with capture enabled starts the camera. The photo URI is fixed before
        // launch, because RESULT_OK comes back with null data.
        assertTrue(chrome.onShowFileChooser(activity.webView, first, Chooser(arrayOf("image/*"), true)))
        val capture = shadowOf(activity).nextStartedActivityForResult
        assertEquals("android.media.action.IMAGE_CAPTURE", capture.intent.action)
        val photo = activity.cameraImageUri!!
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null)
        assertEquals(1, first.values.size)
        assertArrayEquals(arrayOf(photo), first.values[0])

        // A second chooser that replaces an unanswered one answers the old callback with nothing.
        val pdf = Replies()
        chrome.onShowFileChooser(activity.webView, pdf, Chooser(arrayOf("application/pdf"), false))
        val picker = shadowOf(activity).nextStartedActivityForResult
        val photos = Replies()
        // This third chooser replaces the unanswered PDF one. That callback gets an empty array,
        // while the two image cases above use the camera and a chooser intent.
        chrome.onShowFileChooser(activity.webView, photos, Chooser(arrayOf("image/png"), false))
        assertArrayEquals(arrayOf<Uri>(), pdf.values.single())
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // Cancelling answers the current callback with null. The late result for the replaced
        // picker is not delivered, so the PDF callback still has only its one value.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://x/1")))
        assertEquals(1, photos.values.size)
        assertNull(photos.values[0])
        assertEquals(1, pdf.values.size)
    }

    @Test
    fun cameraAndMicrophoneAreGrantedToTheAppHostOnlyAfterTheOsPrompt() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        val other = Answer("evil.example", video)
        // A request from another host is denied at once, without any OS prompt.
        chrome.onPermissionRequest(other)
        assertEquals(1, other.denied)

        val mine = Answer("fielddesk.example", video)
        // For the app's host, the OS CAMERA prompt comes first. The web request is granted only
        // after that prompt is answered yes.
        chrome.onPermissionRequest(mine)
        idle()
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        answerPermissions(activity, true)
        assertArrayEquals(video, mine.granted)

        // A subdomain of the app's host is accepted. With the permission already held, it is
        // granted at once.
        val again = Answer("app.fielddesk.example", video)
        chrome.onPermissionRequest(again)
        assertArrayEquals(video, again.granted)
    }

    @Test
    fun geolocationIsAllowedWhenHeldElseAskedThenAnswered() {
        val activity = launch().get()
        val chrome = shadowOf(activity.webView).webChromeClient
        val answers = mutableListOf<Triple<String?, Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers.add(Triple(origin, allow, retain)) }
        // Without location permission, no answer is given until the OS prompt is settled. Denying
        // answers with allow false and retain false.
        chrome.onGeolocationPermissionsShowPrompt("https://fielddesk.example", callback)
        assertTrue(answers.isEmpty())
        answerPermissions(activity, false)
        assertEquals(Triple<String?, Boolean, Boolean>("https://fielddesk.example", false, false), answers.single())

        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        // Once fine location is held, the prompt is answered at once with allow true and retain
        // still false.
        chrome.onGeolocationPermissionsShowPrompt("https://fielddesk.example", callback)
        assertEquals(Triple<String?, Boolean, Boolean>("https://fielddesk.example", true, false), answers.last())
    }
}
