/*
 * Keeps the device calendar and a remote server in step in both directions. The server is reached
 * through an endpoint and token kept in the "sm_notify" SharedPreferences, which also hold the
 * on/off switches and the last-sync times. Upload reads event instances from the other calendars
 * over a window around now, turns them into JSON and POSTs them. Download GETs the server's items
 * and mirrors them into one local calendar, which this object creates under a fixed account,
 * matching rows by _SYNC_ID to insert, update or delete them. Both directions first check their
 * own switch and the calendar permissions, and they return -1 when any check, request or parse
 * fails.
 */
package app.calendarsync

import android.Manifest
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.CalendarContract
import androidx.core.content.ContextCompat
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import sk.brilevan.app.MainActivity

object CalendarSync {
    @JvmField
    val dateTimeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("Europe/Bratislava") }

    /**
     * Date-only format in UTC, because the provider stores all-day events at UTC midnight, and
     * formatting them in a local zone could shift the date.
     */
    val dateFormatUtc = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }

    /**
     * Marks a provider URI as a sync-adapter call for the fixed local account. The provider needs
     * this to create calendars and to write sync columns such as _SYNC_ID, so every write here
     * goes through it.
     */
    fun toSyncAdapterUri(uri: Uri): Uri =
        uri.buildUpon()
            .appendQueryParameter(android.provider.CalendarContract.CALLER_IS_SYNCADAPTER, "true")
            .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_NAME, "Tasklane")
            .appendQueryParameter(android.provider.CalendarContract.Calendars.ACCOUNT_TYPE, android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL)
            .build()

    /**
     * Returns the _ID of the first calendar with the fixed account name and local type, and
     * inserts one if none exists; it returns null only when the insert yields no URI.
     */
    fun getOrCreateCalendarId(context: Context): Long? {
        val cr = context.contentResolver
        val uri = android.provider.CalendarContract.Calendars.CONTENT_URI

        // Try to find existing calendar by account
        cr.query(
            uri,
            arrayOf(android.provider.CalendarContract.Calendars._ID),
            "${android.provider.CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${android.provider.CalendarContract.Calendars.ACCOUNT_TYPE}=?",
            arrayOf("Tasklane", android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL),
            null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }

        // Not found — create a new local calendar
        val values = ContentValues().apply {
            put(CalendarContract.Calendars.ACCOUNT_NAME, "Tasklane")
            put(CalendarContract.Calendars.ACCOUNT_TYPE, android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL)
            put(CalendarContract.Calendars.NAME, "tasklane")
            put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, "Tasklane")
            put(CalendarContract.Calendars.CALENDAR_COLOR, 0xFF0265DC.toInt())
            // Read access level, so calendar apps show these events but do not let the user edit
            // them; download is what keeps them up to date.
            put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL, android.provider.CalendarContract.Calendars.CAL_ACCESS_READ)
            put(CalendarContract.Calendars.OWNER_ACCOUNT, "Tasklane")
            put(CalendarContract.Calendars.SYNC_EVENTS, 1)
            put(CalendarContract.Calendars.VISIBLE, 1)
            // Uses the same zone as timed events parsed by dateTimeFormat.
            put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, "Europe/Bratislava")
        }

        // Calendar rows can only be inserted as a sync adapter; parseId reads the new row id from
        // the end of the returned URI.
        val inserted = cr.insert(toSyncAdapterUri(uri), values) ?: return null
        return ContentUris.parseId(inserted)
    }

    /**
     * Both permissions are needed, read for the queries and write for the inserts, updates and
     * deletes.
     */
    @JvmStatic
    fun hasCalendarPermissions(ctx: Context): Boolean =
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED &&
        ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED

    /**
     * Same lookup as getOrCreateCalendarId but never creates. Upload uses it only to leave out
     * this object's own calendar, so null just means nothing is left out.
     */
    fun findCalendarId(context: Context): Long? {
        val cr = context.contentResolver
        val uri = android.provider.CalendarContract.Calendars.CONTENT_URI
        cr.query(
            uri,
            arrayOf(android.provider.CalendarContract.Calendars._ID),
            "${android.provider.CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${android.provider.CalendarContract.Calendars.ACCOUNT_TYPE}=?",
            arrayOf("Tasklane", android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL),
            null,
        )?.use { if (it.moveToFirst()) return it.getLong(0) }
        return null
    }

    /** Read local calendar events and upload to server. Returns count uploaded, or -1 on error. */
    @JvmStatic
    fun uploadCalendarEvents(context: Context): Int {
        val prefs = context.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
        // Upload follows the "calendar_import" switch, separate from the "calendar" switch that
        // download checks.
        if (!prefs.getBoolean("calendar_import", false)) return -1
        if (!hasCalendarPermissions(context)) return -1

        val token = prefs.getString("token", null) ?: return -1
        val endpoint = prefs.getString("endpoint", null) ?: return -1
        // Derives the upload URL from the stored polling endpoint, e.g. ".../poll-device" becomes
        // ".../device-calendar/import"; without that segment the endpoint is used unchanged.
        val uploadUrl = endpoint.replace("/poll-device", "/device-calendar/import")

        return try {
            val ownCalendarId = findCalendarId(context)
            val now = System.currentTimeMillis()
            // Long literals keep the arithmetic from overflowing Int: 60 days is 5,184,000,000 ms,
            // which is above Int.MAX_VALUE.
            val rangeStart = now - 7L * 24 * 60 * 60 * 1000  // 1 week ago
            val rangeEnd = now + 60L * 24 * 60 * 60 * 1000 // 60 days ahead

            // Instances with begin and end path segments expands recurring events into separate
            // occurrences inside the window.
            val instancesUri = CalendarContract.Instances.CONTENT_URI
                .buildUpon()
                .appendPath(rangeStart.toString())
                .appendPath(rangeEnd.toString())
                .build()

            // The column order fixes the indexes read below: 0 event id, 1 title, 2 begin, 3 end,
            // 4 all day, 5 location, 6 calendar id, 7 calendar name, 8 availability, 9 self
            // status, 10 visible, 11 status.
            val projection = arrayOf(
                CalendarContract.Instances.EVENT_ID,
                CalendarContract.Instances.TITLE,
                CalendarContract.Instances.BEGIN,
                CalendarContract.Instances.END,
                CalendarContract.Instances.ALL_DAY,
                CalendarContract.Instances.EVENT_LOCATION,
                CalendarContract.Instances.CALENDAR_ID,
                CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
                "availability",
                CalendarContract.Instances.SELF_ATTENDEE_STATUS,
                CalendarContract.Instances.VISIBLE,
                CalendarContract.Instances.STATUS,
            )

            val items = JSONArray()
            context.contentResolver.query(instancesUri, projection, null, null, "${CalendarContract.Instances.BEGIN} ASC")?.use {
                // Stops once 1000 items are collected; skipped rows do not count toward the cap.
                while (it.moveToNext() && items.length() < 1000) {
                    val calId = it.getLong(6)
                    // Skip events of our own calendar
                    if (ownCalendarId != null && calId == ownCalendarId) continue
                    // Skip invisible calendars
                    if (it.getInt(10) != 1) continue
                    // Skip declined or cancelled events
                    val selfStatus = it.getInt(9)
                    val status = it.getInt(11)
                    if (selfStatus == CalendarContract.Attendees.ATTENDEE_STATUS_DECLINED) continue
                    if (status == CalendarContract.Events.STATUS_CANCELED) continue

                    val allDay = it.getInt(4) == 1
                    val begin = it.getLong(2)
                    val end = it.getLong(3)

                    val obj = JSONObject()
                    // Event id plus begin time keeps each occurrence of a recurring event
                    // distinct, e.g. event 42 starting at 1000 ms gives "42-1000".
                    obj.put("id", "${it.getLong(0)}-$begin")
                    obj.put("calendar", it.getString(7) ?: "")
                    obj.put("title", it.getString(1) ?: "")

                    if (allDay) {
                        // All-day times take the UTC date with a fixed midnight time, so they
                        // share the "yyyy-MM-dd HH:mm:ss" shape of timed events.
                        obj.put("start", dateFormatUtc.format(java.util.Date(begin)) + " 00:00:00")
                        obj.put("end", dateFormatUtc.format(java.util.Date(end)) + " 00:00:00")
                        obj.put("all_day", true)
                    } else {
                        obj.put("start", dateTimeFormat.format(java.util.Date(begin)))
                        obj.put("end", dateTimeFormat.format(java.util.Date(end)))
                        obj.put("all_day", false)
                    }

                    // Null text columns become empty strings, so every item carries the same keys.
                    obj.put("location", it.getString(5) ?: "")
                    // Busy unless availability is free
                    obj.put("busy", it.getInt(8) != 1)

                    items.put(obj)
                }
            }

            // The body also sends the window bounds, in the Bratislava format, so the server knows
            // which range the items cover.
            val body = JSONObject()
                .put("from", dateTimeFormat.format(java.util.Date(rangeStart)))
                .put("to", dateTimeFormat.format(java.util.Date(rangeEnd)))
                .put("items", items)
                .toString()

            val conn = (URL(uploadUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 15000
                readTimeout = 25000
                doOutput = true
                setRequestProperty("X-Notify-Token", token)
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Accept", "application/json")
            }
            conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            conn.disconnect()
            // Only HTTP 200 counts as success; the import time is stored only then, and the number
            // of items sent is returned.
            if (code != 200) return -1
            prefs.edit().putLong("calendar_import_at", System.currentTimeMillis()).apply()
            items.length()
        } catch (_: Exception) {
            -1
        }
    }

    /** Enable or disable calendar sync. Disabling cleans up calendar events immediately. */
    @JvmStatic
    fun setCalendarEnabled(activity: MainActivity, enabled: Boolean) {
        // Saves the switch first. Turning it off also deletes the whole local calendar through the
        // sync-adapter URI, and its events go with it; errors are ignored. A later download
        // creates the calendar again.
        activity.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
            .edit().putBoolean("calendar", enabled).apply()
        if (!enabled && hasCalendarPermissions(activity)) {
            try {
                activity.contentResolver.delete(
                    toSyncAdapterUri(android.provider.CalendarContract.Calendars.CONTENT_URI),
                    "${android.provider.CalendarContract.Calendars.ACCOUNT_NAME}=? AND ${android.provider.CalendarContract.Calendars.ACCOUNT_TYPE}=?",
                    arrayOf("Tasklane", android.provider.CalendarContract.ACCOUNT_TYPE_LOCAL),
                )
            } catch (_: Exception) { }
        }
    }

    @JvmStatic
    fun setCalendarImportEnabled(activity: MainActivity, enabled: Boolean) {
        // Only stores the switch; uploadCalendarEvents reads it on its next run.
        activity.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
            .edit().putBoolean("calendar_import", enabled).apply()
    }

    /** Download calendar events from server and sync to Android Calendar. Returns fetched count, or -1 on error. */
    @JvmStatic
    fun downloadCalendarEvents(context: Context): Int {
        val prefs = context.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("calendar", false)) return -1
        if (!hasCalendarPermissions(context)) return -1

        val token = prefs.getString("token", null) ?: return -1
        val endpoint = prefs.getString("endpoint", null) ?: return -1
        // Same endpoint rewrite as upload, here giving ".../device-calendar".
        val calendarUrl = endpoint.replace("/poll-device", "/device-calendar")

        return try {
            val conn = (URL(calendarUrl).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("X-Notify-Token", token)
                setRequestProperty("Accept", "application/json")
            }
            // Any status other than 200 returns before the body is read.
            if (conn.responseCode != 200) return -1

            val body = conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            val json = JSONObject(body)
            // Expects {"data":{"items":[...]}}; a missing key throws, and the catch turns that
            // into -1.
            val data = json.getJSONObject("data")
            val items = data.getJSONArray("items")

            // The local calendar is created only after the server has returned a valid list.
            val calId = getOrCreateCalendarId(context) ?: return -1
            val cr = context.contentResolver

            // Build map of events already synced into our calendar
            val existing = HashMap<String, Long>() // syncId -> calendarEventId
            // Maps each synced row's _SYNC_ID to its row id. Rows without a sync id are skipped,
            // so this method never updates or deletes them.
            cr.query(
                toSyncAdapterUri(CalendarContract.Events.CONTENT_URI),
                arrayOf(CalendarContract.Events._ID, CalendarContract.Events._SYNC_ID),
                "${CalendarContract.Events.CALENDAR_ID}=?",
                arrayOf(calId.toString()),
                null,
            )?.use {
                while (it.moveToNext()) {
                    it.getString(1)?.let { syncId -> existing[syncId] = it.getLong(0) }
                }
            }

            val deviceRemoteIds = HashSet<String>()

            // A throw partway through leaves the earlier writes in place, skips the delete pass
            // and returns -1.
            for (i in 0 until items.length()) {
                val item = items.getJSONObject(i)
                val remoteId = item.getString("id")
                deviceRemoteIds.add(remoteId)

                val allDay = item.optBoolean("all_day", false)

                val startMs = if (allDay) {
                    // The first ten characters are the date, which is parsed as UTC midnight to
                    // match how the provider stores all-day events; timed values are parsed in
                    // Bratislava time.
                    dateFormatUtc.parse(item.getString("start").substring(0, 10))!!.time
                } else {
                    dateTimeFormat.parse(item.getString("start"))!!.time
                }
                val endMs = if (allDay) {
                    dateFormatUtc.parse(item.getString("end").substring(0, 10))!!.time
                } else {
                    dateTimeFormat.parse(item.getString("end"))!!.time
                }

                val values = ContentValues().apply {
                    put(CalendarContract.Events.CALENDAR_ID, calId)
                    put(CalendarContract.Events._SYNC_ID, remoteId)
                    put(CalendarContract.Events.TITLE, item.optString("title"))
                    put(CalendarContract.Events.DESCRIPTION, item.optString("description"))
                    put(CalendarContract.Events.EVENT_LOCATION, item.optString("location"))
                    put(CalendarContract.Events.DTSTART, startMs)
                    put(CalendarContract.Events.DTEND, endMs)
                    put(CalendarContract.Events.ALL_DAY, if (allDay) 1 else 0)
                    // The event zone matches the zone its times were parsed in.
                    put(CalendarContract.Events.EVENT_TIMEZONE, if (allDay) "UTC" else "Europe/Bratislava")
                    // A true "tentative" flag gives a tentative status; a false or missing flag
                    // gives confirmed.
                    put(CalendarContract.Events.STATUS, if (item.optBoolean("tentative", false)) CalendarContract.Events.STATUS_TENTATIVE else CalendarContract.Events.STATUS_CONFIRMED)
                    put(CalendarContract.Events.HAS_ALARM, 0)
                }

                // A server id already on the device updates that row, and any other id inserts a
                // new one.
                val eventId = existing[remoteId]
                if (eventId != null) {
                    // Update
                    cr.update(toSyncAdapterUri(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)), values, null, null)
                } else {
                    // Insert
                    cr.insert(toSyncAdapterUri(CalendarContract.Events.CONTENT_URI), values)
                }
            }

            // Delete events no longer in the server list
            for ((syncId, eventId) in existing) {
                // Local rows whose sync id is missing from this response are deleted, so an empty
                // server list removes every synced event.
                if (syncId !in deviceRemoteIds) {
                    cr.delete(
                        toSyncAdapterUri(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId)),
                        null,
                        null,
                    )
                }
            }

            // The sync time is recorded only after all writes finish, and the number of server
            // items is returned.
            prefs.edit().putLong("calendar_synced_at", System.currentTimeMillis()).apply()
            items.length()
        } catch (_: Exception) {
            -1
        }
    }
}
