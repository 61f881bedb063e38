package sk.brilevan.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.android.util.AppSupport
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import java.util.Calendar

class BackgroundTest : AppTest() {

    private fun run(worker: Class<out ListenableWorker>): WorkInfo {
        val request = OneTimeWorkRequest.from(worker)
        val manager = WorkManager.getInstance(app)
        manager.enqueue(request)
        lateinit var info: WorkInfo
        waitFor {
            info = manager.getWorkInfoById(request.id).get()!!
            info.state.isFinished || (info.state == WorkInfo.State.ENQUEUED && info.runAttemptCount > 0)
        }
        return info
    }

    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun pollerPostsEachNewNotificationOpeningItsLinkAndMovesSinceOn() {
        withNotifyToken()
        server.addNotification("n1", "Nova zakazka", "Montaz v utorok", "/orders/1", "2026-01-01 08:00:00")
        assertEquals(WorkInfo.State.SUCCEEDED, run(NotificationPoller::class.java).state)
        val posted = notifications.single()
        assertEquals("Nova zakazka", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals("https://fielddesk.example/app/orders/1", open.getStringExtra("open_url"))
        assertNotNull(notifyPrefs().getString("since", null))

        // Already delivered: the next poll asks only for what is newer.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        run(NotificationPoller::class.java)
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pollerDropsTheTokenOn401AndRetriesOtherFailuresKeepingSince() {
        withNotifyToken("/api/missing")
        notifyPrefs().edit().putString("since", "2026-01-01 00:00:00").apply()
        val failed = run(NotificationPoller::class.java)
        assertEquals(WorkInfo.State.ENQUEUED, failed.state)
        assertEquals("2026-01-01 00:00:00", notifyPrefs().getString("since", null))

        withNotifyToken()
        notifyPrefs().edit().putString("token", "revoked").apply()
        assertEquals(WorkInfo.State.SUCCEEDED, run(NotificationPoller::class.java).state)
        assertNull(notifyPrefs().getString("token", null))
        assertNull(notifyPrefs().getString("since", null))
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun updateWorkerAnnouncesANewerVersionOnceAndItsTapOpensTheCheck() {
        server.setRelease("2.31.0", "Nove formulare", false, ByteArray(10))
        run(UpdateWorker::class.java)
        val posted = notifications.single()
        assertEquals("Nova verzia BrileVan 2.31.0", posted.extras.getString(NotificationCompat.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        app.getSystemService(NotificationManager::class.java).cancelAll()
        run(UpdateWorker::class.java)
        assertTrue(notifications.isEmpty())

        val controller = launch()
        controller.newIntent(tap)
        waitFor { ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    private fun tracking(days: String, token: String = "track-1") {
        grant(Manifest.permission.ACCESS_FINE_LOCATION)
        app.getSharedPreferences("gps_tracking", 0).edit().putString("token", token)
            .putString("endpoint", server.url("/api/tracking")).putInt("interval", 10)
            .putString("work_start", "00:00").putString("work_end", "23:59").putString("work_days", days).apply()
    }

    private fun startService(): LocationService {
        AppSupport.startTracking(app)
        val service = Robolectric.buildService(LocationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        return service
    }

    /** A fix stamped a tracking interval after the last, so the location manager delivers it. */
    private fun position() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.1486; longitude = 17.1077; accuracy = 8f; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        idle()
    }

    @Test
    fun locationServiceSendsPositionsInWorkHoursOncePerInterval() {
        tracking("[1,2,3,4,5,6,7]")
        startService()
        position()
        waitFor { app.getSharedPreferences("sm_location", 0).getLong("last_tick", 0) != 0L }
        val sent = server.positions.single()
        assertEquals(48.1486, sent.getDouble("lat"), 1e-6)
        assertTrue(sent.getString("recorded_at").matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d""")))

        position()
        Thread.sleep(300)
        assertEquals(1, server.positions.size)
    }

    @Test
    fun locationServiceSkipsOtherDaysAndStopsOnA401OrStop() {
        val today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1
        tracking("[${today % 7 + 1}]")
        val idle = startService()
        position()
        Thread.sleep(300)
        assertTrue(server.positions.isEmpty())
        Robolectric.buildService(LocationService::class.java, Intent("sk.brilevan.app.STOP_TRACKING")).create().startCommand(0, 2)
        idle.stopTracking()
        assertTrue(shadowOf(idle).isStoppedBySelf)

        tracking("[$today]", token = "stolen")
        val service = startService()
        position()
        waitFor { shadowOf(service).isStoppedBySelf }
        assertFalse(LocationService.hasToken(app))
        assertNotEquals(null, service)
    }
}
