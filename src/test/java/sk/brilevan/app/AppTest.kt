package sk.brilevan.app

import android.app.Application
import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.work.impl.WorkManagerImpl
import fielddesk.FieldDeskServer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import phonecalendar.CalendarProviderStub
import update.UpdateChecker

/** Does the host's part for every test: WorkManager's start-up, the calendar and the server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var server: FieldDeskServer
    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun startHosts() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "sk.brilevan.app.androidx-startup")
        Robolectric.setupContentProvider(CalendarProviderStub::class.java, "com.android.calendar")
        server = FieldDeskServer("notify-1", "track-1")
        UpdateChecker.manifestUrl = server.url("/update.json")
    }

    @After
    fun stopHosts() {
        server.close()
        // WorkManager and androidx.startup keep their instances in statics, which outlive each
        // test's application.
        for (name in listOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        // FileProvider caches each authority's roots, which name the last test's folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for work that crosses threads. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            idle()
        }
    }

    fun notifyPrefs() = app.getSharedPreferences("sm_notify", 0)

    /** Stores the notification token the server knows, with its poll endpoint at [path]. */
    fun withNotifyToken(path: String = "/api/poll-device") =
        notifyPrefs().edit().putString("token", "notify-1").putString("endpoint", server.url(path)).apply()
}

/** Answers the permission prompt [activity] showed last, as the user would. */
fun AppTest.answerPermissions(activity: MainActivity, allow: Boolean) {
    val request = shadowOf(activity).lastRequestedPermission
    if (allow) grant(*request.requestedPermissions)
    val results = IntArray(request.requestedPermissions.size) { if (allow) 0 else -1 }
    @Suppress("DEPRECATION")
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
}
