/*
 * Collects app-wide Android helpers in one open class. Its `variant` field picks the branch of
 * several `when` expressions: preference checks and resets, ProfileInstaller result logging, a
 * view-model factory and menu callbacks. The companion object holds a shared `instance` slot and
 * static helpers. These start the location foreground service, create the notification channel,
 * schedule polling through WorkManager, dispatch lifecycle events, delete emoji spans at the
 * cursor and check index ranges. Token checks, clearing and polling share the `sm_notify`
 * preferences file: schedulePolling does nothing without a stored `token`.
 */
package app.android.util

import android.app.Activity
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.Selection
import android.text.Spannable
import android.util.Log
import android.view.inputmethod.InputConnection
import androidx.appcompat.view.menu.MenuBuilder as MenuModel
import androidx.appcompat.view.menu.MenuPresenter.Callback as MenuCallback
import androidx.emoji2.text.EmojiSpan
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.ReportFragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.profileinstaller.ProfileInstaller
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import app.viewmodel.DefaultViewModel
import sk.brilevan.app.LocationService
import sk.brilevan.app.NotificationPoller
import java.util.concurrent.TimeUnit

/**
 * With the default variant 15 no `when` in this class matches a specific case, so every method
 * takes its `else` branch.
 */
public open class AppSupport(
    @JvmField public var variant: Int = 15,
) : MenuCallback, ProfileInstaller.DiagnosticsCallback, ViewModelProvider.Factory {

    /**
     * The second argument is discarded; only `variant` is stored.
     */
    public constructor(variant: Int, extra: Int) : this(variant)

    /**
     * Returns the same array it was given, so callers get their own filters back unchanged.
     */
    public open fun applyInputFilters(source: Array<InputFilter>): Array<InputFilter> = source

    @Suppress("DEPRECATION")
    @Throws(PackageManager.NameNotFoundException::class)
    public open fun getSignatures(pm: PackageManager, packageName: String): Array<Signature>? =
        when (variant) {
            else -> pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures
        }

    /**
     * Variant 13 reads the gps_tracking file and every other variant reads sm_notify; the result
     * is true whenever a `token` string is stored.
     */
    public open fun hasToken(ctx: Context): Boolean =
        when (variant) {
            13 -> {
                val prefs = ctx.getSharedPreferences("gps_tracking", Context.MODE_PRIVATE)
                prefs.getString("token", null) != null
            }
            else -> {
                val prefs = ctx.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
                prefs.getString("token", null) != null
            }
        }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later. Variant 13
     * leaves scheduled work running, while the other branch also cancels every WorkManager job,
     * including the sm-notify-poll job.
     */
    public open fun clearPreferences(ctx: Context) {
        when (variant) {
            13 -> {
                ctx.getSharedPreferences("gps_tracking", Context.MODE_PRIVATE)
                    .edit().clear().apply()
            }
            else -> {
                ctx.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
                    .edit().clear().apply()
                WorkManager.getInstance(ctx).cancelAllWork()
            }
        }
    }

    /**
     * Returns false for every variant.
     */
    public open fun hasSpanSupport(editable: Spannable): Boolean =
        when (variant) {
            else -> false
        }

    override fun onOpenSubMenu(menu: MenuModel): Boolean =
        when (variant) {
            else -> false
        }

    /**
     * Always builds a DefaultViewModel whatever class is asked for; the cast is unchecked, so a
     * caller expecting another type gets a ClassCastException where it uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T =
        when (variant) {
            else -> DefaultViewModel()
        } as T

    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {}

    /**
     * Empty hooks for subclasses to override; no code in this class calls them.
     */
    public open fun onPrepared() {}
    public open fun onBatteryChanged(value: Boolean) {}
    public open fun onPowerChanged(value: Boolean) {}
    public open fun onAirplaneChanged(value: Boolean) {}
    public open fun onLowMemory(value: Boolean) {}
    public open fun onTrimMemory() {}

    /**
     * Variant 25 stays silent; others log one fixed message for every diagnostic, ignoring code
     * and data.
     */
    override fun onDiagnosticReceived(code: Int, data: Any?) {
        when (variant) {
            25 -> {}
            else -> Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
        }
    }

    override fun onResultReceived(code: Int, data: Any?) {
        when (variant) {
            25 -> {}
            else -> {
                // Code 9 and any code outside this table give an empty message.
                val message = when (code) {
                    1 -> "RESULT_INSTALL_SUCCESS"
                    2 -> "RESULT_ALREADY_INSTALLED"
                    3 -> "RESULT_UNSUPPORTED_ART_VERSION"
                    4 -> "RESULT_NOT_WRITABLE"
                    5 -> "RESULT_DESIRED_FORMAT_UNSUPPORTED"
                    6 -> "RESULT_BASELINE_PROFILE_NOT_FOUND"
                    7 -> "RESULT_IO_EXCEPTION"
                    8 -> "RESULT_PARSE_EXCEPTION"
                    10 -> "RESULT_INSTALL_SKIP_FILE_SUCCESS"
                    11 -> "RESULT_DELETE_SKIP_FILE_SUCCESS"
                    else -> ""
                }
                // Codes 6 to 8 are failures and carry the throwable.
                if (code != 6 && code != 7 && code != 8) {
                    Log.d("ProfileInstaller", message)
                } else {
                    // For codes 6 to 8 `data` must be null or a Throwable, or this cast throws
                    // ClassCastException; code 7 with an IOException, for example, logs
                    // RESULT_IO_EXCEPTION with its stack trace.
                    Log.e("ProfileInstaller", message, data as Throwable?)
                }
            }
        }
    }

    public companion object {
        @JvmField
        public var instance: AppSupport? = null

        @JvmStatic
        public fun startTracking(ctx: Context) {
            val intent = Intent(ctx, LocationService::class.java)
                .setAction("sk.brilevan.app.START_TRACKING")
            // A service started this way must call startForeground soon after it starts, as
            // Android requires; startForegroundService itself needs API 26.
            ctx.startForegroundService(intent)
        }

        /**
         * Deletes the text around the cursor, widened to cover every emoji span it touches.
         */
        @JvmStatic
        public fun deleteEmojiAtCursor(
            conn: InputConnection?,
            content: Editable?,
            before: Int,
            after: Int,
            inCodePoints: Boolean,
        ): Boolean {
            // Null editors or negative counts refuse the delete without touching the text.
            if (content == null || conn == null || before < 0 || after < 0) {
                return false
            }
            val selectionStart = Selection.getSelectionStart(content)
            val selectionEnd = Selection.getSelectionEnd(content)
            // Only a collapsed cursor qualifies; a missing selection (-1) or a selected range
            // returns false.
            if (selectionStart == -1 || selectionEnd == -1 || selectionStart != selectionEnd) {
                return false
            }
            var start: Int
            var end: Int
            if (inCodePoints) {
                // Walk back over `before` code points; -1 marks a broken surrogate pair.
                var remainingBefore = Math.max(before, 0)
                start = -1
                if (selectionStart >= 0 && content.length >= selectionStart && remainingBefore >= 0) {
                    // Example: for "a😀" with the cursor at 3 and before 1, index 2 is a low
                    // surrogate, so the loop waits; index 1 is its high surrogate, so the count
                    // reaches 0 and start becomes 1.
                    var index = selectionStart
                    var waitingHighSurrogate = false
                    while (true) {
                        if (remainingBefore == 0) {
                            start = index
                            break
                        }
                        index--
                        if (index < 0) {
                            // Running off the front while still waiting for a high surrogate
                            // leaves start at -1.
                            if (!waitingHighSurrogate) {
                                start = 0
                            }
                            break
                        }
                        val ch = content[index]
                        if (waitingHighSurrogate) {
                            if (!Character.isHighSurrogate(ch)) {
                                // A low surrogate without a high surrogate before it stops the
                                // walk with start still -1.
                                break
                            }
                            waitingHighSurrogate = false
                            remainingBefore--
                            continue
                        }
                        if (!Character.isSurrogate(ch)) {
                            remainingBefore--
                            continue
                        }
                        if (Character.isHighSurrogate(ch)) {
                            // A high surrogate met first has no low surrogate after it inside the
                            // walk, so it counts as broken.
                            break
                        }
                        waitingHighSurrogate = true
                    }
                }

                // Walk forward over `after` code points; -1 marks a broken surrogate pair.
                var remainingAfter = Math.max(after, 0)
                val length = content.length
                end = -1
                if (selectionEnd >= 0 && length >= selectionEnd && remainingAfter >= 0) {
                    var index = selectionEnd
                    var waitingLowSurrogate = false
                    while (true) {
                        if (remainingAfter == 0) {
                            end = index
                            break
                        }
                        if (index >= length) {
                            // Running off the end while waiting for a low surrogate leaves end at
                            // -1.
                            if (!waitingLowSurrogate) {
                                end = length
                            }
                            break
                        }
                        val ch = content[index]
                        if (waitingLowSurrogate) {
                            if (!Character.isLowSurrogate(ch)) {
                                break
                            }
                            waitingLowSurrogate = false
                            remainingAfter--
                            index++
                            continue
                        }
                        if (!Character.isSurrogate(ch)) {
                            remainingAfter--
                            index++
                            continue
                        }
                        // A low surrogate met first has no high surrogate before it, so the walk
                        // stops with end still -1.
                        if (Character.isLowSurrogate(ch)) {
                            break
                        }
                        // Steps past the high surrogate; the next character must be its low
                        // surrogate for the code point to count.
                        index++
                        waitingLowSurrogate = true
                    }
                }
                // Any broken pair on either side aborts the delete.
                if (start == -1 || end == -1) {
                    return false
                }
            } else {
                // Counts are in char units, clamped to the text: a cursor at 2 with before 5 gives
                // start 0.
                start = Math.max(selectionStart - before, 0)
                end = Math.min(selectionEnd + after, content.length)
            }
            // Text is deleted only when at least one EmojiSpan overlaps the range. Otherwise the
            // method returns false and the text is unchanged.
            val spans: Array<EmojiSpan>? = content.getSpans(start, end, EmojiSpan::class.java)
            if (spans != null && spans.size > 0) {
                // Widens the range to cover each overlapping span whole: range 4..5 and a span at
                // 3..5 give 3..5.
                for (span in spans) {
                    val spanStart = content.getSpanStart(span)
                    val spanEnd = content.getSpanEnd(span)
                    start = Math.min(spanStart, start)
                    end = Math.max(spanEnd, end)
                }
                // Clamps the widened range so the delete stays inside the text.
                val from = Math.max(start, 0)
                val to = Math.min(end, content.length)
                // The delete is applied to the Editable directly, bracketed by a batch edit on the
                // connection.
                conn.beginBatchEdit()
                content.delete(from, to)
                conn.endBatchEdit()
                return true
            }
            return false
        }

        @JvmStatic
        public fun createNotificationChannel(context: Context) {
            val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // An existing channel with this id is left as it is, so the name, importance and
            // description here apply only when it is first created.
            if (nm.getNotificationChannel("sm_notify") == null) {
                val channel = NotificationChannel(
                    "sm_notify",
                    "Upozornenia BrileVan",
                    NotificationManager.IMPORTANCE_DEFAULT,
                )
                channel.description = "Nove zakazky, zmeny terminov, spravy z kancelarie"
                nm.createNotificationChannel(channel)
            }
        }

        @JvmStatic
        public fun installLifecycleDispatcher(activity: Activity) {
            // Lifecycle callbacks are registered on API 29 and above; the report fragment, kept
            // once per activity, is added on every version.
            ReportFragment.injectIfNeededIn(activity)
        }

        /**
         * An index equal to size passes: size 3 accepts 0 through 3.
         */
        @JvmStatic
        public fun checkPositionIndex(index: Int, size: Int) {
            if (index < 0 || index > size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        public fun dispatchLifecycleEvent(activity: Activity, event: Lifecycle.Event) {
            // Nothing is dispatched unless the activity is a LifecycleOwner whose lifecycle is a
            // LifecycleRegistry.
            if (activity is LifecycleOwner) {
                val lifecycle = activity.lifecycle
                if (lifecycle is LifecycleRegistry) {
                    lifecycle.handleLifecycleEvent(event)
                }
            }
        }

        @JvmStatic
        public fun newCapacity(expectedSize: Int, default: Int): Int {
            // Grows by half, with integer division: 10 gives 15. If that is below default, default
            // wins: 4 with default 10 gives 6, then 10.
            var capacity = expectedSize + (expectedSize shr 1)
            if (capacity - default < 0) {
                capacity = default
            }
            // Results above 2147483639 are cut to that value, or to Int.MAX_VALUE when default
            // itself exceeds it.
            if (capacity - 2147483639 > 0) {
                capacity = if (default > 2147483639) Int.MAX_VALUE else 2147483639
            }
            return capacity
        }

        @JvmStatic
        public fun triggerTableName(tableName: String, triggerType: String): String {
            // Backticks quote the name as an SQL identifier: table notes with type INSERT gives
            // `room_table_modification_trigger_notes_INSERT`.
            return "`room_table_modification_trigger_${tableName}_${triggerType}`"
        }

        @JvmStatic
        public fun checkIndex(index: Int, size: Int) {
            // Unlike checkPositionIndex, an index equal to size fails: size 3 accepts 0 through 2.
            if (index < 0 || index >= size) {
                throw IndexOutOfBoundsException("index: $index, size: $size")
            }
        }

        @JvmStatic
        public fun checkRangeIndexes(fromIndex: Int, toIndex: Int, size: Int) {
            // Bounds are checked before order: fromIndex 5, toIndex 2, size 1 raises
            // IndexOutOfBoundsException, not IllegalArgumentException.
            if (fromIndex < 0 || toIndex > size) {
                throw IndexOutOfBoundsException("fromIndex: $fromIndex, toIndex: $toIndex, size: $size")
            }
            if (fromIndex > toIndex) {
                throw IllegalArgumentException("fromIndex: $fromIndex > toIndex: $toIndex")
            }
        }

        @JvmStatic
        public fun schedulePolling(ctx: Context) {
            val prefs = ctx.getSharedPreferences("sm_notify", Context.MODE_PRIVATE)
            val token = prefs.getString("token", null)
            // Without a token nothing is scheduled, and a job scheduled earlier is left running.
            if (token == null) return

            // The interval defaults to 15 minutes; WorkManager raises shorter periodic intervals
            // to its 15-minute minimum. The job runs only while a network is connected.
            val intervalMinutes = prefs.getInt("interval", 15).toLong()
            val unit = TimeUnit.MINUTES
            // Failed polls back off exponentially from 5 minutes.
            val workRequest = PeriodicWorkRequest.Builder(NotificationPoller::class.java, intervalMinutes, unit)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 5L, unit)
                .build()

            // A fixed unique name means repeated calls refer to one periodic job; UPDATE keeps its
            // schedule and takes the new interval.
            WorkManager.getInstance(ctx)
                .enqueueUniquePeriodicWork("sm-notify-poll", ExistingPeriodicWorkPolicy.UPDATE, workRequest)
        }
    }
}
