/*
 * Checks the helper library in isolation, mostly by calling a static method and asserting its
 * return value or the exception it throws. Some tests work through Android objects: preference and
 * WorkManager checks use the app context, and lifecycle and keyboard checks use a launched
 * MainActivity. The delimiter-splitting sequence is traced on a short comma string, with limits,
 * start offsets and zero-length matches. The coroutine test drives a state-store collector by hand
 * with yield on runBlocking's single thread, changing one entry's state and recording what reaches
 * the listener.
 */
package sk.brilevan.app

import android.text.Selection
import android.text.SpannableStringBuilder
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import app.android.util.AppSupport
import app.calendarsync.UiActionTask
import app.coroutine.flow.Item
import app.coroutine.flow.Sentinel
import app.coroutine.flow.filterSpecsSuspend
import app.data.Failure
import app.data.Pair
import app.data.SafeLazy
import app.spec.StateSpec
import app.store.StateStore
import app.text.match.DelimitedSequence
import app.threading.AppExecutors
import app.viewmodel.DefaultViewModel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executors

class LibraryTest : AppTest() {

    @Test
    fun tokensAndPreferencesFollowTheVariant() {
        // The tracking token lives in the "gps_tracking" preferences. So LocationService sees a
        // token while NotificationPoller, which reads notifyPrefs, does not.
        app.getSharedPreferences("gps_tracking", 0).edit().putString("token", "t").apply()
        assertTrue(LocationService.hasToken(app))
        assertFalse(NotificationPoller.hasToken(app))
        notifyPrefs().edit().putString("token", "n").putBoolean("calendar", true).apply()
        // clearPreferences on AppSupport wipes the notification preferences, so the calendar key
        // is gone.
        AppSupport().clearPreferences(app)
        assertFalse(notifyPrefs().contains("calendar"))
        LocationService.clearPreferences(app)
        assertFalse(LocationService.hasToken(app))
    }

    @Test
    fun pollingIsScheduledOnlyWithAToken() {
        val manager = androidx.work.WorkManager.getInstance(app)
        // With no token stored, scheduling enqueues nothing. Once a token and an interval exist,
        // exactly one unique work item is enqueued.
        AppSupport.schedulePolling(app)
        assertTrue(manager.getWorkInfosForUniqueWork("sm-notify-poll").get().isEmpty())
        notifyPrefs().edit().putString("token", "n").putInt("interval", 30).apply()
        AppSupport.schedulePolling(app)
        assertEquals(1, manager.getWorkInfosForUniqueWork("sm-notify-poll").get().size)
    }

    @Test
    fun capacityGrowsByHalfAndIsCappedAndIndexesAreChecked() {
        // Growth is old plus half: 10 gives 15 when the minimum is smaller. A larger minimum such
        // as 20 wins. Near the top, the 1.5× growth overflows. A minimum of MAX-99 then gets
        // MAX-8, and a minimum above MAX-8 gets exactly Int.MAX_VALUE.
        assertEquals(15, AppSupport.newCapacity(10, 0))
        assertEquals(20, AppSupport.newCapacity(10, 20))
        assertEquals(Int.MAX_VALUE - 8, AppSupport.newCapacity(Int.MAX_VALUE - 100, Int.MAX_VALUE - 99))
        assertEquals(Int.MAX_VALUE, AppSupport.newCapacity(Int.MAX_VALUE - 100, Int.MAX_VALUE))
        // A position index may equal the size (3 of 3), but an element index may not. For ranges,
        // an end past the size throws IndexOutOfBounds, while a start after the end throws
        // IllegalArgument.
        AppSupport.checkPositionIndex(3, 3)
        assertThrows(IndexOutOfBoundsException::class.java) { AppSupport.checkIndex(3, 3) }
        assertThrows(IndexOutOfBoundsException::class.java) { AppSupport.checkRangeIndexes(2, 5, 4) }
        assertThrows(IllegalArgumentException::class.java) { AppSupport.checkRangeIndexes(3, 1, 4) }
        assertEquals("`room_table_modification_trigger_events_INSERT`", AppSupport.triggerTableName("events", "INSERT"))
    }

    @Test
    fun emojiDeleteNeedsACollapsedCursorAndAnEmojiSpan() {
        val text = SpannableStringBuilder("ab\uD83D\uDE00c")
        val connection = BaseInputConnection(EditText(app), true)
        Selection.setSelection(text, 1, 3)
        assertFalse(AppSupport.deleteEmojiAtCursor(connection, text, 1, 0, true))
        Selection.setSelection(text, 4)
        assertFalse(AppSupport.deleteEmojiAtCursor(connection, text, 1, 0, true))
        Selection.setSelection(text, 3)
        assertFalse(AppSupport.deleteEmojiAtCursor(connection, text, 1, 0, true))
        assertEquals("ab\uD83D\uDE00c", text.toString())
    }

    @Test
    fun lifecycleDispatchAndFactoryWork() {
        val activity = launch().get()
        // Installing the dispatcher adds the lifecycle report fragment by its tag, which is
        // visible after the pending transactions run.
        AppSupport.installLifecycleDispatcher(activity)
        @Suppress("DEPRECATION")
        activity.fragmentManager.executePendingTransactions()
        @Suppress("DEPRECATION")
        assertTrue(activity.fragmentManager.findFragmentByTag("androidx.lifecycle.LifecycleDispatcher.report_fragment_tag") != null)
        // Dispatching ON_PAUSE moves the resumed activity down to STARTED.
        AppSupport.dispatchLifecycleEvent(activity, Lifecycle.Event.ON_PAUSE)
        assertEquals(Lifecycle.State.STARTED, activity.lifecycle.currentState)
        val model: ViewModel = AppSupport().create(DefaultViewModel::class.java)
        assertTrue(model is DefaultViewModel)
    }

    @Test
    fun rangesBetweenMatchesHonourLimitAndEmptyMatches() {
        // The matcher returns the index of the next comma from i, paired with a length of 1, or
        // null when there is none.
        val comma: CharSequence.(Int) -> kotlin.Pair<Int, Int>? = { i -> indexOf(',', i).takeIf { it >= 0 }?.let { it to 1 } }
        val text = "a,b,,c"
        fun split(limit: Int, start: Int = 0, match: CharSequence.(Int) -> kotlin.Pair<Int, Int>? = comma) =
            DelimitedSequence(text, start, limit, match).map { text.substring(it) }.toList()
        // Limit 0 means no limit. "a,b,,c" splits into a, b, an empty piece between the two
        // adjacent commas, and c.
        assertEquals(listOf("a", "b", "", "c"), split(0))
        // Limit 2 stops after one split and leaves the rest, "b,,c", whole.
        assertEquals(listOf("a", "b,,c"), split(2))
        // Starting at index 4, the second comma, gives an empty piece before it and then c.
        assertEquals(listOf("", "c"), split(0, start = 4))
        // A zero-length match at every index up to the length gives 8 ranges for 6 characters.
        // There is a leading empty range, then each character alone, then a trailing empty range,
        // and the sequence still moves forward past each empty match.
        assertEquals(listOf("", "a", ",", "b", ",", ",", "c", ""), split(0) { i -> if (i <= length) i to 0 else null })
        // Limit 1 yields the whole text once. A second next then throws NoSuchElementException.
        assertThrows(NoSuchElementException::class.java) { DelimitedSequence(text, 0, 1, comma).iterator().apply { next() }.next() }
    }

    @Test
    fun safeLazyRunsItsInitializerOnceAndRetriesAfterAFailure() {
        var calls = 0
        // The first initializer call throws, and the failure is not cached. The next access
        // retries and stores "value", and the third access reuses it, so calls ends at 2.
        val lazy = SafeLazy { if (++calls == 1) throw IllegalStateException("first") else "value" }
        assertEquals("Lazy value not initialized yet.", lazy.toString())
        assertThrows(IllegalStateException::class.java) { lazy.value }
        assertEquals("value", lazy.value)
        assertEquals("value", lazy.value)
        assertEquals(2, calls)
        assertEquals(Pair("a", null), Pair("a", null))
        assertNotEquals(Pair("a", 1), Pair("a", 2))
        // cast returns the same instance, so both Failures wrap ISE and compare equal.
        assertEquals(Failure(IllegalStateException::class.java.cast(ISE)), Failure(ISE))
    }

    @Test
    fun executorsRunSeriallyAndOnTheMainThread() {
        // execute runs on the wrapped single-thread executor. mainExecutor posts to the main
        // looper, which under Robolectric runs on the test thread, so that task records the test
        // thread's name.
        val executors = AppExecutors(Executors.newSingleThreadExecutor())
        val seen = mutableListOf<String>()
        executors.execute { synchronized(seen) { seen.add("serial") } }
        executors.mainExecutor.execute { seen.add(Thread.currentThread().name) }
        runBlocking { withContext(executors.dispatcher) { synchronized(seen) { seen.add("dispatched") } } }
        waitFor { seen.size == 3 }
        assertTrue(seen.containsAll(listOf("serial", "dispatched", Thread.currentThread().name)))
    }

    @Test
    fun mergedStatesReachTheListenerWhenTheyChange() = runBlocking {
        val blocked = Item()
        val spec = StateSpec("upload")
        // Only the first entry matches the spec's id. The other entry's predicate never matches,
        // so its state never reaches the listener.
        val mine = StateStore.Entry({ it.id == "upload" }, Sentinel)
        val other = StateStore.Entry({ false }, blocked)
        val seen = mutableListOf<Item>()
        val job = launch { filterSpecsSuspend(StateStore(listOf(mine, other)), spec) { s, state -> assertEquals(spec, s); seen.add(state) } }
        // The collector runs on runBlocking's single thread, so these yields are what let it pick
        // up each new value. cancel is needed because the collection never ends by itself.
        repeat(5) { yield() }
        mine.state.value = blocked
        repeat(5) { yield() }
        mine.state.value = Sentinel
        repeat(5) { yield() }
        job.cancel()
        // The listener sees the initial Sentinel, the change to blocked, and the change back. Each
        // distinct value arrives once.
        assertEquals(listOf(Sentinel, blocked, Sentinel), seen)
    }

    @Test
    fun keyboardIsShownForAView() {
        val activity = launch().get()
        val field = EditText(activity)
        activity.setContentView(field)
        field.requestFocus()
        // With the field focused, running the task shows the soft keyboard, which the shadow
        // InputMethodManager reports.
        UiActionTask(field, false, 9).run()
        val imm = activity.getSystemService(InputMethodManager::class.java)
        assertTrue(shadowOf(imm).isSoftInputVisible)
    }

    private companion object {
        val ISE = IllegalStateException("x")
    }
}
