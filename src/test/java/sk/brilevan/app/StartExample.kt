package sk.brilevan.app

import androidx.startup.InitializationProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as Android would (README: `mvn -q test -Dtest=StartExample`): the host creates
 * WorkManager's start-up provider, then launches MainActivity; prints what the screen loaded.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "sk.brilevan.app.androidx-startup")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webView)
        println("MainActivity loaded ${web.lastLoadedUrl}")
        println("Bridge BrileVanNative: ${web.getJavascriptInterface("BrileVanNative")?.javaClass?.name}")
        println("User agent: ${activity.webView.settings.userAgentString}")
    }
}
