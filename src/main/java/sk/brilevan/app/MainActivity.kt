/*
 * Hosts the web app in a WebView and connects it to Android services: onCreate configures the
 * WebView, attaches the JS bridge, download, page and chrome handlers, schedules background work
 * and watches connectivity to switch the cache mode. The activity-result launchers are fields
 * because registerForActivityResult must run before the activity starts. They share public fields
 * such as filePathCallback, cameraImageUri, geolocationCallback and permissionRequest with their
 * callers: a caller stores the pending callback and then launches, and the result handler answers
 * it once and clears it. Update checks run on a worker thread and show a dialog on the UI thread.
 * A downloaded APK path stored in sm_update prefs is installed on resume.
 */
package sk.brilevan.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.android.util.AppSupport
import app.calendarsync.ActivityResultDispatcher
import app.calendarsync.DownloadStarter
import app.calendarsync.MainActivityRunnable
import app.calendarsync.MainChromeClient
import app.calendarsync.MainWebViewClient
import app.calendarsync.UpdateInfo
import app.calendarsync.WebAppBridge
import update.UpdateChecker
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Serves as both the start page and the origin that isAppUrl accepts; only its scheme,
         * host and port are compared.
         */
        private const val DEFAULT_URL = "https://fielddesk.example/app/"
        /**
         * Appended after a space to the WebView's own default user-agent string in onCreate.
         */
        private const val USER_AGENT_SUFFIX = "BrileVan/2.30.0"
    }

    lateinit var webView: WebView
    lateinit var progressBar: ProgressBar
    lateinit var swipeRefresh: SwipeRefreshLayout
    lateinit var offlineView: View

    /**
     * Set by whoever opens the file chooser. The chooser launcher reads and clears it on each
     * result, and a result that arrives with no pending callback is ignored.
     */
    @JvmField
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Used when the chooser returns no data but a capture URI was prepared in advance; it is reset
     * after every chooser result.
     */
    @JvmField
    var cameraImageUri: Uri? = null

    @JvmField
    val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback
        // Cleared before answering, so the WebView callback is invoked at most once even if
        // another result arrives.
        filePathCallback = null
        if (callback == null) return@registerForActivityResult
        // Checked in order: a cancelled result gives null; multiple picks in clipData give every
        // URI (3 gallery images give an array of 3); a single data URI gives one; otherwise a
        // prepared camera URI is used; failing all of these, null.
        when {
            result.resultCode != Activity.RESULT_OK -> callback.onReceiveValue(null)
            result.data?.clipData != null -> {
                val clip = result.data!!.clipData!!
                callback.onReceiveValue(Array(clip.itemCount) { i -> clip.getItemAt(i).uri })
            }
            result.data?.data != null -> callback.onReceiveValue(arrayOf(result.data!!.data!!))
            cameraImageUri != null -> callback.onReceiveValue(arrayOf(cameraImageUri!!))
            else -> callback.onReceiveValue(null)
        }
        // Reset on every path, so a stale capture URI is never handed to a later chooser result.
        cameraImageUri = null
    }

    // ── Permission launchers ───────────────────────────────────────────────
    @JvmField
    var pendingUrl: String? = null
    @JvmField
    var geolocationCallback: GeolocationPermissions.Callback? = null
    @JvmField
    var geoPermissionPending = false
    /**
     * Kept so onDestroy can unregister the same callback object it registered.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    // Answers a waiting geolocation prompt, then goes on to the notification prompt of the
    // tracking flow.
    @JvmField
    val locationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> ActivityResultDispatcher(this, 1).onActivityResult(perms) }

    // WebView geolocation (navigator.geolocation)
    val geoPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val granted = perms[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
                      perms[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Either precise or approximate location counts as granted; the third argument false means
        // the WebView does not retain the decision for this origin.
        geolocationCallback?.invoke(pendingUrl, granted, false)
        // Dropped so a later permission result cannot answer an already answered prompt.
        geolocationCallback = null
        if (granted) {
            // On a grant, last_tick in sm_location is reset to 0 and the page is reloaded so it
            // runs again with the permission in place.
            getSharedPreferences("sm_location", 0).edit().putLong("last_tick", 0L).apply()
            webView.reload()
        }
    }

    /**
     * Passes the granted flag to an ActivityResultDispatcher built with this activity and code 3;
     * the calendar launchers below do the same with codes 2 and 5.
     */
    @JvmField
    val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> ActivityResultDispatcher(this, 3).onActivityResult(granted) }

    @JvmField
    val calendarPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> ActivityResultDispatcher(this, 2).onActivityResult(perms) }

    @JvmField
    val calendarImportPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms -> ActivityResultDispatcher(this, 5).onActivityResult(perms) }

    // ── OS permission dialog for WebView's runtime requests (camera/mic) ──
    // WebChromeClient.onPermissionRequest fires when the page calls getUserMedia();
    // the matching Android permissions are requested here before granting.
    @JvmField
    var permissionRequest: PermissionRequest? = null

    @JvmField
    val cameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { perms ->
        val req = permissionRequest
        permissionRequest = null
        // Read and cleared first, so a result with no pending WebView request does nothing and a
        // request is never answered twice.
        if (req == null) return@registerForActivityResult

        // A null resource list is treated as empty; a resource the page did not ask for never
        // blocks the others.
        val wants = req.resources.orEmpty()
        val cameraOk = !wants.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ||
            perms[Manifest.permission.CAMERA] == true
        val micOk = !wants.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ||
            perms[Manifest.permission.RECORD_AUDIO] == true

        // Keeps each requested resource whose Android permission was granted, and passes other
        // resource types through. For example, if the page asks for video and audio and only
        // CAMERA is granted, the array holds just VIDEO_CAPTURE.
        val granted = wants.filter { res ->
            when (res) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> cameraOk
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> micOk
                else -> true
            }
        }.toTypedArray()

        // If nothing is left, the request is denied rather than granted an empty array.
        if (granted.isEmpty()) req.deny() else req.grant(granted)
    }

    // ── onCreate ───────────────────────────────────────────────────────────
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below can find the views.
        setContentView(R.layout.activity_main)

        webView        = findViewById(R.id.webView)
        progressBar    = findViewById(R.id.progressBar)
        swipeRefresh   = findViewById(R.id.swipeRefresh)
        offlineView    = findViewById(R.id.offlineView)

        // ── WebView settings ───────────────────────────────────────────
        webView.settings.apply {
            javaScriptEnabled        = true
            domStorageEnabled        = true
            databaseEnabled          = true
            cacheMode                = WebSettings.LOAD_DEFAULT
            allowFileAccess          = true
            setSupportZoom(false)
            builtInZoomControls      = false
            displayZoomControls      = false
            useWideViewPort          = true
            loadWithOverviewMode     = false
            // Blocks http subresources on https pages.
            mixedContentMode         = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Fixed at 100 so the page layout ignores the system font-size setting.
            textZoom                 = 100
            // Povoľ geolocation API (navigator.geolocation)
            setGeolocationEnabled(true)
            // Media playback (e.g. getUserMedia() streams) without a tap
            mediaPlaybackRequiresUserGesture = false
            userAgentString          = "$userAgentString $USER_AGENT_SUFFIX"
        }

        // JavaScript Interface
        webView.addJavascriptInterface(WebAppBridge(this), "BrileVanNative")

        // Each handler gets this activity, so it can reach the public fields and launchers
        // declared above.
        webView.setDownloadListener(DownloadStarter(this))
        webView.webViewClient = MainWebViewClient(this)
        webView.webChromeClient = MainChromeClient(this)

        // ── Swipe to refresh ───────────────────────────────────────────
        swipeRefresh.setColorSchemeResources(R.color.primary)
        swipeRefresh.setOnRefreshListener { webView.reload() }

        // ── GPS sledovanie pozície ─────────────────────────────────────
        // Spustíme iba ak je sledovanie zapnuté A user dal povolenie.
        if (LocationService.hasToken(this)) {
            // Location tracking starts only if a token is stored and location access is already
            // granted; no prompt is shown from here.
            if (hasLocationPermission()) {
                AppSupport.startTracking(this)
            }
        }

        // ── Periodický polling notifikácií ─────────────────────────────
        AppSupport.schedulePolling(this)

        // ── Periodická kontrola aktualizácie aplikácie ─────────────────
        val updateWork = PeriodicWorkRequest.Builder(
            UpdateWorker::class.java,
            1, TimeUnit.DAYS
        ).setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()
        ).setInitialDelay(2, TimeUnit.HOURS).build()
        // With KEEP, an already enqueued sm_update_check stays as scheduled, so relaunching the
        // app does not restart the daily period or its 2-hour initial delay.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork("sm_update_check",
            ExistingPeriodicWorkPolicy.KEEP,
            updateWork)

        // ── Offline / connectivity ─────────────────────────────────────
        webView.settings.cacheMode =
            if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK

        (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager)
            .registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Network callbacks do not run on the main thread, so view and settings changes
                // are posted with runOnUiThread.
                override fun onAvailable(network: android.net.Network) {
                    runOnUiThread {
                        offlineView.visibility = View.GONE
                        webView.settings.cacheMode = WebSettings.LOAD_DEFAULT
                    }
                }
                override fun onLost(network: android.net.Network) {
                    runOnUiThread {
                        webView.settings.cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
                        // Only show offline view if WebView itself has no content yet
                        if (webView.url == null) {
                            offlineView.visibility = View.VISIBLE
                        }
                    }
                }
            }.also { networkCallback = it })

        // ── Load URL (support deep link from notification) ─────────────
        val deepLink = intent?.getStringExtra("open_url")?.takeIf { isAppUrl(it) }
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            if (deepLink != null) webView.loadUrl(deepLink)
        } else {
            webView.loadUrl(deepLink ?: DEFAULT_URL)
        }

        // ── Kontrola aktualizácie ──────────────────────────────────────
        webView.postDelayed(MainActivityRunnable(this, 0), 4000)
    }

    /**
     * An update-check extra takes precedence and skips URL handling entirely.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Notification tap triggers an update check
        if (intent?.getBooleanExtra("check_update", false) == true) {
            checkForUpdate(true)
            return
        }
        val url = intent?.getStringExtra("open_url")
        if (url != null && isAppUrl(url)) {
            // Stores the new intent so later getIntent calls see the latest extras.
            setIntent(intent)
            webView.loadUrl(url)
        }
    }

    // ── Nová verzia aplikácie – stiahnutie + inštalácia ──

    /** Ak čaká stiahnuté APK a inštalácia aplikácií je povolená, spustí APK inštalátor. */
    override fun onResume() {
        super.onResume()
        // Runs on every resume, so an installer left pending is retried each time the user returns
        // to the app.
        val apkPathReady = getSharedPreferences("sm_update", MODE_PRIVATE).getString("pending_apk", null) ?: return
        val apkFile = java.io.File(apkPathReady)
        // A stored path whose file is gone is removed, so it is not checked again.
        if (!apkFile.exists()) {
            getSharedPreferences("sm_update", MODE_PRIVATE).edit().remove("pending_apk").apply()
            return
        }
        // Installs only once the user allows installs from this app; otherwise the entry stays for
        // the next resume.
        if (packageManager.canRequestPackageInstalls()) {
            UpdateChecker.installApk(this, apkFile)
        }
    }

    /**
     * Fetches on a plain background thread. With force true, the sm_update "notified" version no
     * longer suppresses the dialog.
     */
    private fun checkForUpdate(force: Boolean) {
        val prefs = getSharedPreferences("sm_update", MODE_PRIVATE)
        Thread {
            val info = UpdateChecker.fetchLatest()
            // No dialog appears if the fetch returns nothing or the version is not newer.
            if (info == null || !UpdateChecker.isNewer(info.version)) return@Thread
            if (!force && prefs.getString("notified", null) == info.version) return@Thread
            // Dialogs must be shown on the UI thread, so the result is posted back.
            runOnUiThread { showUpdateDialog(info, force) }
        }.start()
    }

    private fun showUpdateDialog(info: UpdateInfo, manual: Boolean) {
        AlertDialog.Builder(this)
            .setTitle("Dostupná aktualizácia")
            .setMessage("Je dostupná nová verzia BrileVan ${info.version}. Chcete ju stiahnuť odozadu?")
            .setPositiveButton("Aktualizovať") { _, _ -> startDownload(info) }
            .setNegativeButton(if (manual) "Neskôr" else "Neskôr", null)
            .show()
    }

    /**
     * The download is left to UpdateChecker, and the toast appears right after starting it.
     */
    private fun startDownload(info: UpdateInfo) {
        UpdateChecker.downloadApk(this, info.apkUrl, info.version)
        Toast.makeText(this, "Sťahovanie aktualizácie...", Toast.LENGTH_LONG).show()
    }

    // Released at destroy, so a recreated activity's callback does not keep the old one alive.
    override fun onDestroy() {
        networkCallback?.let { (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the WebView's back/forward list so the restoreState call in onCreate can bring it
        // back after a recreate.
        webView.saveState(outState)
    }

    // ── Image file helper ──────────────────────────────────────────────────
    fun createImageFile(): File? = try {
        // A timestamp prefix plus the random part added by createTempFile keeps names unique even
        // within the same second.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        // Uses external cache storage when it exists and falls back to internal cache.
        val storageDir = externalCacheDir ?: cacheDir
        File.createTempFile("PHOTO_${timeStamp}_", ".jpg", storageDir)
    } catch (_: Exception) {
        // Any failure yields null, so callers must handle a missing file.
        null
    }

    // ── Connectivity helpers ───────────────────────────────────────────────
    fun retryConnection(@Suppress("UNUSED_PARAMETER") view: View) {
        offlineView.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
        webView.settings.cacheMode = if (isOnline()) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        // Always loads the start page, not the page that failed.
        webView.loadUrl(DEFAULT_URL)
    }

    private fun isAppUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        val base = Uri.parse(DEFAULT_URL)
        return uri.scheme == base.scheme && uri.host == base.host && uri.port == base.port
    }

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // Missing capabilities for the active network count as offline.
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        // Only the INTERNET capability is checked, not whether the network is validated.
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // Otvorí odkaz v externej aplikácii; pri "intent:" odkaze bez aplikácie skúsi browser_fallback_url.
    fun openExternalLink(url: String) {
        try {
            val intent = if (url.startsWith("intent:")) {
                Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            } else {
                Intent(Intent.ACTION_VIEW, Uri.parse(url))
            }
            // Clearing component and selector leaves only browsable resolution by action and data,
            // so a parsed intent: link cannot name a specific component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            startActivity(intent)
        } catch (_: Exception) {
            // A fallback exists only for intent: links; the URI is parsed again to read its
            // browser_fallback_url extra.
            val fallback: String? = if (url.startsWith("intent:")) {
                runCatching {
                    Intent.parseUri(url, Intent.URI_INTENT_SCHEME).getStringExtra("browser_fallback_url")
                }.getOrNull()
            } else {
                null
            }
            if (fallback != null) {
                // A failing fallback launch is ignored without a message.
                runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallback))) }
            } else {
                Toast.makeText(this, "Na tento odkaz nemate v telefone aplikaciu", Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Na Android 13+ si najprv vypýta povolenie notifikácií, potom spustí sledovanie polohy.
    fun requestNotificationPermissionAndTrack() {
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            // On this path tracking is not started here; the notification launcher's dispatcher
            // receives the result.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            AppSupport.startTracking(this)
        }
    }

    // ── Back navigation ────────────────────────────────────────────────────
    @Deprecated("Use OnBackPressedCallback")
    override fun onBackPressed() {
        // Back first walks the WebView history and leaves the activity only when none is left.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

}
