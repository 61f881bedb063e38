/*
 * Exercises the JavaScript bridge that MainActivity's WebView exposes by calling its methods
 * directly, the way the loaded page would. Each test launches the activity and takes the bridge
 * from the shadow WebView. It then checks the side effects the bridge leaves: files under
 * cacheDir/shared, started activities and services, permission prompts settled with
 * answerPermissions, WorkManager unique work, shared preferences and rows in the calendar
 * provider. Calendar tests fill server.events before a download and read server.imported after an
 * upload. Background results are awaited with waitFor until the expected toast text appears.
 */
package sk.brilevan.app

import android.Manifest
import android.content.ContentValues
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.CalendarContract
import android.util.Base64
import androidx.work.WorkManager
import app.calendarsync.CalendarSync
import app.calendarsync.WebAppBridge
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.io.File

class BridgeTest : AppTest() {

    /**
     * Launches the activity and returns it with the object registered under the bridge's
     * JavaScript name. If no interface is registered, or a different type is, the cast throws, so
     * every test fails early instead of calling the wrong object.
     */
    private fun open(): Pair<MainActivity, WebAppBridge> {
        val activity = launch().get()
        return activity to shadowOf(activity.webView).getJavascriptInterface("BrileVanNative") as WebAppBridge
    }

    /**
     * NO_WRAP keeps the encoded chunk on one line with no trailing newline, so each call to
     * fileChunk gets one unbroken Base64 string.
     */
    private fun b64(text: String) = Base64.encodeToString(text.toByteArray(), Base64.NO_WRAP)

    /**
     * Reads the title of every event row in the provider, ordered by title. generateSequence steps
     * the cursor until moveToNext returns false, and use closes the cursor afterwards. A null
     * cursor fails on the !!.
     */
    private fun calendarRows(): List<String> =
        app.contentResolver.query(CalendarContract.Events.CONTENT_URI, arrayOf("title"), null, null, "title")!!
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toList() }

    @Test
    fun reportsVersionPlatformConnectivityAndClearsTheCache() {
        val (activity, bridge) = open()
        // Robolectric's active network gets a capabilities object with NET_CAPABILITY_INTERNET, so
        // isOnline has a connected network to report.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val online = ShadowNetworkCapabilities.newInstance()
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        // The same version string appears as the user-agent suffix in ScreenTest, so both tests
        // follow the app's versionName.
        assertEquals("2.30.0", bridge.appVersion())
        assertEquals("android", bridge.platform())
        assertTrue(bridge.isOnline())
        bridge.clearCache()
        assertTrue(shadowOf(activity.webView).wasClearCacheCalled())
    }

    @Test
    fun savesThePagesChunksToAFileAndOpensIt() {
        val (activity, bridge) = open()
        // The '/' and ':' in the name become '_' on disk, so "Faktura/2026:12.pdf" is saved as
        // Faktura_2026_12.pdf. The "; charset=binary" parameter is dropped, leaving the plain MIME
        // type on the viewer intent.
        val id = bridge.fileBegin("Faktura/2026:12.pdf", "application/pdf; charset=binary")
        // Chunks are appended in call order, so the file is exactly their concatenation.
        bridge.fileChunk(id, b64("%PDF-1.7 "))
        bridge.fileChunk(id, b64("obsah"))
        bridge.fileEnd(id)
        val saved = File(activity.cacheDir, "shared/Faktura_2026_12.pdf")
        assertEquals("%PDF-1.7 obsah", saved.readText())

        // The finished file is offered through a chooser. The inner ACTION_VIEW intent carries
        // FLAG_GRANT_READ_URI_PERMISSION, so the chosen app may read the shared URI.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val view = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("application/pdf", view.type)
        assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun fileNamesAreCleanedAndCutAndUnknownUploadsIgnored() {
        val (activity, bridge) = open()
        // The name is 154 characters: 40 x, 110 y and ".txt". The expected file keeps 6 x, 110 y
        // and ".txt", which is 120 characters. So the cut removes 34 characters from the front and
        // keeps the extension.
        val long = "x".repeat(40) + "y".repeat(110) + ".txt"
        // An empty MIME type is still accepted and the file is written.
        val id = bridge.fileBegin(long, "")
        bridge.fileEnd(id)
        assertTrue(File(activity.cacheDir, "shared/" + "x".repeat(6) + "y".repeat(110) + ".txt").exists())
        // A name that is only spaces falls back to the default name "subor".
        bridge.fileEnd(bridge.fileBegin("   ", "text/plain"))
        assertTrue(File(activity.cacheDir, "shared/subor").exists())

        // An id fileBegin never returned is ignored by both fileChunk and fileEnd, and neither
        // call throws.
        bridge.fileChunk("unknown", b64("x"))
        bridge.fileEnd("unknown")
        // Ending an id that has already finished starts no second activity.
        bridge.fileEnd(id)
        // Exactly two activities were started, one per completed file. The third read must be
        // null.
        shadowOf(activity).nextStartedActivity
        shadowOf(activity).nextStartedActivity
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun notificationsTurnOnWithAScheduleAndPromptAndTurnOff() {
        val (activity, bridge) = open()
        // The requested interval of 5 is stored as 15, which matches WorkManager's 15-minute
        // minimum for periodic work.
        bridge.startNotifications("notify-1", server.url("/api/poll-device"), 5)
        assertEquals(15, notifyPrefs().getInt("interval", 0))
        assertTrue(bridge.notificationsEnabled())
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sm-notify-poll").get().size)
        // Turning notifications on asks for POST_NOTIFICATIONS and nothing else in that prompt.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Stopping clears the enabled flag and also removes the stored endpoint.
        bridge.stopNotifications()
        assertFalse(bridge.notificationsEnabled())
        assertNull(notifyPrefs().getString("endpoint", null))
    }

    @Test
    fun trackingAsksLocationThenNotificationsThenStartsTheServiceAndStops() {
        val (activity, bridge) = open()
        // The arguments are token, endpoint, interval, start and end times, and a JSON list of
        // days.
        bridge.startTracking("track-1", server.url("/api/tracking"), 10, "07:00", "17:00", "[1,2,3,4,5]")
        // Location is asked first; only the first requested permission is checked here.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Granting location leads straight to a second prompt, for notifications only.
        answerPermissions(activity, true)
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Denying notifications does not block tracking; the service still starts.
        answerPermissions(activity, false)
        val started = shadowOf(app).nextStartedService
        assertEquals("sk.brilevan.app.START_TRACKING", started.action)
        assertEquals(LocationService::class.java.name, started.component!!.className)
        assertTrue(bridge.isTracking())

        // Stopping is sent to the service as another start intent with the STOP action, which the
        // next assertion reads.
        bridge.stopTracking()
        assertFalse(bridge.isTracking())
        assertEquals("sk.brilevan.app.STOP_TRACKING", shadowOf(app).nextStartedService.action)
    }

    @Test
    fun phoneCalendarAsksPermissionSyncsTheCrmEventsAndTurnsOff() {
        withNotifyToken()
        // One timed event and one all-day event are queued on the server. The toast count of 2
        // below covers both.
        server.events.add(JSONObject().put("id", "e1").put("title", "Montaz").put("start", "2026-12-18 08:00:00").put("end", "2026-12-18 10:00:00"))
        server.events.add(JSONObject().put("id", "e2").put("title", "Sviatok").put("start", "2026-12-24 00:00:00").put("end", "2026-12-25 00:00:00").put("all_day", true))
        val (activity, bridge) = open()
        // Turning the phone calendar on first needs calendar permission. The sync runs only after
        // the grant, and its toast reports the number of events written.
        bridge.setPhoneCalendar(true)
        answerPermissions(activity, true)
        waitFor { ShadowToast.getTextOfLatestToast() == "Kalendar FieldDesk v telefone: 2 udalosti" }
        assertEquals(listOf("Montaz", "Sviatok"), calendarRows())
        assertTrue(bridge.phoneCalendarEnabled())

        // Turning it off removes the synced events from the provider again.
        bridge.setPhoneCalendar(false)
        assertFalse(bridge.phoneCalendarEnabled())
        assertEquals(emptyList<String>(), calendarRows())
    }

    @Test
    fun calendarImportAsksPermissionAndUploadsThePhonesEvents() {
        withNotifyToken()
        // The permissions are granted only so the test can seed the provider. They are denied
        // again before the bridge call, so the bridge has to prompt.
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val calendar = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI, ContentValues().apply {
            put("calendar_displayName", "Osobny")
        })!!.lastPathSegment
        // The event starts one day from now, so it lies in the future.
        val start = System.currentTimeMillis() + 86_400_000L
        app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
            put("calendar_id", calendar); put("title", "Lekar"); put("dtstart", start); put("dtend", start + 3_600_000L)
        })
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        val (activity, bridge) = open()
        bridge.setPhoneCalendarImport(true)
        answerPermissions(activity, true)
        waitFor { ShadowToast.getTextOfLatestToast() == "Udalosti z telefonu v FieldDesku: 1" }
        // The uploaded event carries its title plus the display name of its source calendar.
        assertEquals("Lekar", server.imported.single().getString("title"))
        assertEquals("Osobny", server.imported.single().getString("calendar"))
        assertTrue(bridge.phoneCalendarImportEnabled())
    }

    @Test
    fun manualUpdateCheckShowsTheDialogOrSaysThereIsNone() {
        val (_, bridge) = open()
        // With no release set on the server, the manual check fails and says so in a toast.
        bridge.checkForUpdate(true)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Nepodarilo sa overit verziu. Skontrolujte pripojenie.", ShadowToast.getTextOfLatestToast())

        // A release equal to the installed version gives the up-to-date toast. The newer one below
        // opens the update dialog instead.
        server.setRelease("2.30.0", "", false, byteArrayOf(1))
        bridge.checkForUpdate(true)
        waitFor { ShadowToast.getTextOfLatestToast() == "Mate najnovsiu verziu 2.30.0" }

        server.setRelease("2.31.0", "Opravy", false, byteArrayOf(1))
        bridge.checkForUpdate(true)
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    /**
     * This helper always writes all_day, even when it is false. The earlier inline JSON simply
     * leaves the key out.
     */
    private fun event(id: String, title: String, start: String, end: String, allDay: Boolean = false) =
        JSONObject().put("id", id).put("title", title).put("start", start).put("end", end).put("all_day", allDay)

    @Test
    fun calendarSyncUpdatesInsertsAndDeletesByServerIdAndKeepsAllDayDates() {
        withNotifyToken()
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // The calendar preference is set directly, so downloadCalendarEvents runs without any
        // bridge prompt.
        notifyPrefs().edit().putBoolean("calendar", true).apply()
        server.events.add(event("e1", "Montaz", "2026-12-18 08:00:00", "2026-12-18 10:00:00"))
        server.events.add(event("e2", "Servis", "2026-12-19 08:00:00", "2026-12-19 09:00:00"))
        // The first pass inserts e1 and e2. The second pass sees e1 changed, e2 gone and e3 new,
        // and returns the server's count of 2.
        assertEquals(2, CalendarSync.downloadCalendarEvents(app))
        server.events.clear()
        server.events.add(event("e1", "Montaz presunuta", "2026-12-18 09:00:00", "2026-12-18 11:00:00"))
        server.events.add(event("e3", "Sviatok", "2026-12-24 00:00:00", "2026-12-25 00:00:00", allDay = true))
        assertEquals(2, CalendarSync.downloadCalendarEvents(app))

        val rows = app.contentResolver.query(CalendarContract.Events.CONTENT_URI,
            arrayOf("_sync_id", "title", "dtstart", "allDay", "eventTimezone"), null, null, "_sync_id")!!.use { c ->
            generateSequence { if (c.moveToNext()) listOf(c.getString(0), c.getString(1), c.getLong(2), c.getInt(3), c.getString(4)) else null }.toList()
        }
        // Rows are matched by _sync_id. e1 is updated in place, e2 is deleted, and e3 is inserted.
        assertEquals(listOf("e1", "e3"), rows.map { it[0] })
        assertEquals("Montaz presunuta", rows[0][1])
        // The expected start is parsed with the same dateTimeFormat the sync uses, so the
        // assertion follows that format's time zone.
        assertEquals(CalendarSync.dateTimeFormat.parse("2026-12-18 09:00:00")!!.time, rows[0][2])
        // The all-day row must hold this fixed epoch value, with allDay 1 and timezone "UTC",
        // whatever the JVM's default zone is.
        assertEquals(listOf(1798070400000L, 1, "UTC"), rows[1].drop(2))
    }

    @Test
    fun uploadSkipsTheAppsOwnHiddenDeclinedAndCancelledEvents() {
        withNotifyToken()
        grant(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR)
        // Both download and import are on, so the event downloaded from the server is in the
        // provider when the upload runs.
        notifyPrefs().edit().putBoolean("calendar", true).putBoolean("calendar_import", true).apply()
        server.events.add(event("e1", "Z CRM", "2026-12-18 08:00:00", "2026-12-18 10:00:00"))
        CalendarSync.downloadCalendarEvents(app)
        fun calendar(name: String, visible: Int) = app.contentResolver.insert(CalendarContract.Calendars.CONTENT_URI,
            ContentValues().apply { put("calendar_displayName", name); put("visible", visible) })!!.lastPathSegment
        val mine = calendar("Osobny", 1)
        val hidden = calendar("Skryty", 0)
        // This is the start of the UTC day two days ahead. For example, at 1.5 days after the
        // epoch, the floor is 1, plus 2 gives 3, times 86 400 000.
        val day = (System.currentTimeMillis() / 86_400_000L + 2) * 86_400_000L
        // Each added event spans one whole day from day. The extra lambda adds or overrides
        // columns for that case.
        fun add(calendar: String?, title: String, extra: ContentValues.() -> Unit = {}) =
            app.contentResolver.insert(CalendarContract.Events.CONTENT_URI, ContentValues().apply {
                put("calendar_id", calendar); put("title", title); put("dtstart", day); put("dtend", day + 86_400_000L); extra()
            })
        // Of the four phone events, only this one qualifies. The declined event, the cancelled
        // event and the event in the hidden calendar are skipped, as is the downloaded server
        // event.
        add(mine, "Dovolenka") { put("allDay", 1) }
        add(mine, "Odmietnute") { put("selfAttendeeStatus", CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) }
        add(mine, "Zrusene") { put("eventStatus", CalendarContract.Events.STATUS_CANCELED) }
        add(hidden, "Skryte")

        assertEquals(1, CalendarSync.uploadCalendarEvents(app))
        val sent = server.imported.single()
        assertEquals("Dovolenka", sent.getString("title"))
        // An all-day start is sent as its UTC date followed by " 00:00:00", with all_day true.
        assertEquals(CalendarSync.dateFormatUtc.format(java.util.Date(day)) + " 00:00:00", sent.getString("start"))
        assertTrue(sent.getBoolean("all_day"))
    }
}
