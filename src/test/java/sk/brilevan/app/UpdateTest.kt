/*
 * Covers the update flow against the release the test server offers: the automatic check at launch
 * and its six-hour throttle, skipping a version, and the required-update dialog. It also covers
 * download with checksum checking, and the hand-off of the APK to the installer once installs from
 * unknown sources are allowed. startCheck launches the activity, advances the main looper, waits
 * until last_check is written and then idles, so any resulting dialog is showing. The state
 * between steps lives in the "sm_update" preferences under last_check, skipped and pending_apk.
 */
package sk.brilevan.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import app.calendarsync.UpdateButtonListener
import app.calendarsync.UpdateInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import update.UpdateChecker
import java.io.File
import java.time.Duration

class UpdateTest : AppTest() {
    /**
     * 200 000 bytes of a repeating 0–250 pattern, so the saved file can be compared byte for byte.
     */
    private val apk = ByteArray(200_000) { (it % 251).toByte() }

    private fun updatePrefs() = app.getSharedPreferences("sm_update", 0)

    /** Launches the app, lets the start check run and returns its dialog, if any. */
    private fun startCheck(): Pair<ActivityController<MainActivity>, AlertDialog?> {
        val activity = launch()
        // Advances main-looper time by 4 seconds so a check posted with a delay can run. Then it
        // waits for the background check to store last_check, and sleeps and idles so its result
        // reaches the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        waitFor { updatePrefs().getLong("last_check", 0) != 0L }
        Thread.sleep(300)
        idle()
        return activity to ShadowDialog.getLatestDialog() as AlertDialog?
    }

    @Test
    fun startCheckOffersANewerVersionAndSkipKeepsItFromTheNextAutomaticCheck() {
        server.setRelease("2.31.0", "Nove formulare", false, apk)
        val dialog = startCheck().second!!
        assertTrue(dialog.isShowing)
        // The neutral button is Skip. It stores the offered version, and the next automatic check,
        // run with last_check reset, shows no dialog.
        val skip = dialog.getButton(DialogInterface.BUTTON_NEUTRAL)
        assertEquals("Preskocit", skip.text)
        skip.performClick()
        idle()
        assertEquals("2.31.0", updatePrefs().getString("skipped", null))

        ShadowDialog.reset()
        updatePrefs().edit().putLong("last_check", 0).apply()
        assertNull(startCheck().second)
    }

    @Test
    fun startCheckIsThrottledToSixHoursAndRequiredUpdatesCannotBeSkipped() {
        server.setRelease("2.31.0", "", true, apk)
        // A check one hour ago is within the six-hour throttle, so no dialog appears even after a
        // 5-second idle.
        updatePrefs().edit().putLong("last_check", System.currentTimeMillis() - 3_600_000L).apply()
        launch()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        Thread.sleep(300)
        idle()
        assertNull(ShadowDialog.getLatestDialog())

        // At six hours the check runs. A required release ignores the stored skip, hides the Skip
        // button and cannot be cancelled.
        updatePrefs().edit().putLong("last_check", System.currentTimeMillis() - 6 * 3_600_000L).putString("skipped", "2.31.0").apply()
        val dialog = startCheck().second!!
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEUTRAL).isShown)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test
    fun updateDownloadsWithProgressAndWaitsForInstallPermission() {
        server.setRelease("2.31.0", "", false, apk)
        val (controller, dialog) = startCheck()
        val activity = controller.get()
        // Download starts from the positive button, and the saved file must match the served bytes
        // exactly. Without install permission, the unknown-sources settings screen opens first.
        dialog!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val pending = { updatePrefs().getString("pending_apk", null) }
        waitFor { pending() != null }
        assertEquals(apk.toList(), File(pending()!!).readBytes().toList())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // After the permission is granted, resuming launches the package installer and clears
        // pending_apk.
        controller.pause().resume()
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertNull(pending())
    }

    @Test
    fun aDownloadWithAWrongChecksumIsRefused() {
        server.setRelease("2.31.0", "", false, apk)
        val activity = launch().get()
        // The checksum given does not match the served bytes. The download is refused with a
        // toast, nothing is stored as pending, and the dialog is closed.
        val info = UpdateInfo("2.31.0", "", "", server.url("/app.apk"), "00".repeat(32), false)
        UpdateButtonListener(activity, info, 0).onClick(null, DialogInterface.BUTTON_POSITIVE)
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Stiahnutie zlyhalo: Checksum mismatch", ShadowToast.getTextOfLatestToast())
        assertNull(updatePrefs().getString("pending_apk", null))
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun versionsCompareByTheirDottedNumbers() {
        // Versions are compared against the installed 2.30.0, one dotted number at a time,
        // numerically. An extra ".1" is newer, "2.30" is not newer, and "2.4.0" is older because 4
        // < 30.
        assertTrue(UpdateChecker.isNewer("2.31.0"))
        assertTrue(UpdateChecker.isNewer("2.30.0.1"))
        assertTrue(UpdateChecker.isNewer("10.0"))
        assertFalse(UpdateChecker.isNewer("2.30"))
        assertFalse(UpdateChecker.isNewer("2.29.9"))
        assertFalse(UpdateChecker.isNewer("2.4.0"))
    }
}
