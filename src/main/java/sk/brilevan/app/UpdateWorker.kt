/*
 * Once a day, checks for a newer app version and posts at most one notification per version;
 * tapping it opens MainActivity with check_update, which forces the update dialog. The shown
 * version is recorded under "notified" in sm_update prefs, which MainActivity's unforced check
 * also reads to skip versions already announced.
 */
package sk.brilevan.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import update.UpdateChecker

/**
 * Background kontrola aktualizácie.
 * Nezobrazí notifikáciu, ak nie je nová verzia
 * alebo ak už bola pre túto verziu zobrazená.
 */
class UpdateWorker(ctx: Context, params: WorkerParameters) :
    Worker(ctx, params) {

    override fun doWork(): Result {
        // A failed fetch asks WorkManager to retry; "not newer" is a normal success.
        val check = UpdateChecker.fetchLatest() ?: return Result.retry()
        if (!UpdateChecker.isNewer(check.version)) return Result.success()

        val ctx = applicationContext
        val prefs = ctx.getSharedPreferences("sm_update", Context.MODE_PRIVATE)
        // Don't notify twice the same version
        val notified = prefs.getString("notified", null)
        if (notified == check.version) return Result.success()

        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Low importance keeps the update notice from making a sound.
        if (nm.getNotificationChannel("sm_updates") == null) {
            val ch = NotificationChannel(
                "sm_updates",
                "Aktualizacie aplikacie",
                NotificationManager.IMPORTANCE_LOW
            ).apply { description = "Nova verzia BrileVan" }
            nm.createNotificationChannel(ch)
        }

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("check_update", true)
        }
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one pending intent for every
        // version.
        val pendingIntent = PendingIntent.getActivity(
            ctx, 9001, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notification = NotificationCompat.Builder(ctx, "sm_updates")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Nova verzia BrileVan ${check.version}")
            .setContentText(if (check.changelog.isNotBlank()) check.changelog else "Tuknite pre aktualizaciu")
            .setStyle(NotificationCompat.BigTextStyle().bigText(check.changelog))
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        try {
            // A fixed id of 9001 makes a newer version's notice replace the older one.
            nm.notify(9001, notification)
        } catch (_: SecurityException) {
            // POST_NOTIFICATIONS nebola udelená – notifikáciu nie je možné zobraziť
        }

        // Recorded even when notify threw a SecurityException, so that version is not announced
        // again.
        prefs.edit().putString("notified", check.version).apply()
        return Result.success()
    }
}
