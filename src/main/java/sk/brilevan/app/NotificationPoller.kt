/*
 * Periodically fetches new notifications from a stored endpoint with a stored token, posts one
 * Android notification per item, advances a since cursor, and then runs calendar download and
 * upload. The state lives in sm_notify prefs under token, endpoint and since. A 401 clears all
 * three, so later runs end at once without a request. The companion schedules the daily unique
 * job, clears the prefs and creates the notification channel.
 */
package sk.brilevan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import app.android.util.AppSupport
import app.calendarsync.CalendarSync
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

/**
 * Pozadový polling push-notifikácií.
 *
 * S uloženým tokenom dotiahne nové notifikácie z uloženého endpointu
 * (hlavička X-Notify-Token) a zobrazí ich cez NotificationManager.
 * Ak server vráti 401, vymaže token.
 *
 * Spustenie: MainActivity.onCreate → schedulePolling()
 */
class NotificationPoller(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    companion object : AppSupport() {
        private const val CHANNEL_ID = "sm_notify"
        private const val APP_BASE_URL = "https://fielddesk.example/app"

        /**
         * REPLACE cancels any enqueued sm_notify_poll, so each call restarts the one-day period.
         */
        fun schedulePolling(context: Context) {
            val work = PeriodicWorkRequest.Builder(
                NotificationPoller::class.java,
                1, TimeUnit.DAYS,
            ).setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            ).build()
            WorkManager.getInstance(context).enqueueUniquePeriodicWork("sm_notify_poll",
                ExistingPeriodicWorkPolicy.REPLACE,
                work)
        }

        override fun clearPreferences(context: Context) {
            context.getSharedPreferences("sm_notify", 0).edit().apply {
                remove("token")
                remove("endpoint")
                remove("since")
                apply()
            }
        }

        /**
         * The channel is created only when it is missing; an existing channel is left as it is.
         */
        fun createNotificationChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            if (nm.getNotificationChannel(CHANNEL_ID) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, "Notifikacie", NotificationManager.IMPORTANCE_DEFAULT)
                )
            }
        }
    }

    override suspend fun doWork(): Result {
        val context = applicationContext
        val prefs = context.getSharedPreferences("sm_notify", 0)
        // Missing token or endpoint ends the run as a success, so it is not retried.
        val token = prefs.getString("token", null) ?: return Result.success()
        val endpoint = prefs.getString("endpoint", null) ?: return Result.success()
        val since = prefs.getString("since", null)

        val urlString: StringBuilder = StringBuilder(endpoint)
        // A "?" is always added, so the endpoint is expected to carry no query; a since value of
        // "x y" becomes "?since=x+y".
        if (since != null) urlString.append("?since=${URLEncoder.encode(since, "UTF-8")}")

        val conn: HttpURLConnection
        val code: Int
        try {
            conn = (URL(urlString.toString()).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 15_000
                readTimeout = 15_000
                setRequestProperty("X-Notify-Token", token)
                setRequestProperty("Accept", "application/json")
            }
            // Reading responseCode opens the connection, so network failures end here with a
            // retry.
            code = conn.responseCode
        } catch (_: Exception) {
            return Result.retry()
        }

        try {
            when (code) {
                // A 401 clears the stored state, and the run still ends in success.
                401 -> clearPreferences(context)
                200 -> {
                    val body: String = conn.inputStream.bufferedReader().readText()
                    val json = JSONObject(body)
                    val data = json.getJSONObject("data")
                    val items = data.getJSONArray("items")
                    val nowStr = data.optString("now")

                    AppSupport.createNotificationChannel(context)
                    val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val link = item.optString("link", "")
                        val pending: String = link.let { if (it.startsWith("/")) it else "/notifications" }
                        val intent = Intent(context, MainActivity::class.java).apply {
                            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                            putExtra("open_url", "$APP_BASE_URL$pending")
                        }
                        // The request code comes from the item id's hash, so items with different
                        // hashes keep separate intents and FLAG_UPDATE_CURRENT does not overwrite
                        // one item's extras with another's.
                        val pendingIntent = PendingIntent.getActivity(
                            context, item.getString("id").hashCode(), intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                        )
                        val notification = NotificationCompat.Builder(context, CHANNEL_ID).apply {
                            setSmallIcon(R.mipmap.ic_launcher)
                            setContentTitle(item.optString("title"))
                            setContentText(item.optString("body"))
                            setStyle(NotificationCompat.BigTextStyle().bigText(item.optString("body")))
                            setContentIntent(pendingIntent)
                            setAutoCancel(true)
                            setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        }.build()
                        try {
                            // The same id hash is used as the notification id, so an item
                            // delivered again replaces its earlier notification.
                            nm.notify(item.getString("id").hashCode(), notification)
                        } catch (_: SecurityException) {
                            // POST_NOTIFICATIONS permission nebola (Android 13+ bez grantu)
                        }
                    }

                    // The cursor advances only after every item is posted; a parse error earlier
                    // causes a retry with the old since value.
                    prefs.edit().putString("since", nowStr).apply()

                    // ── Sync Android Kalendár ↔ CRM event ──────────────────────
                    CalendarSync.downloadCalendarEvents(context)
                    // Runs after since is saved, so an exception here retries the run without
                    // refetching the same items.
                    CalendarSync.uploadCalendarEvents(context)
                }
                else -> return Result.retry()
            }
        } catch (_: Exception) {
            return Result.retry()
        } finally {
            // Runs on every path after a response code was read, including the returns inside the
            // try.
            conn.disconnect()
        }

        return Result.success()
    }
}
