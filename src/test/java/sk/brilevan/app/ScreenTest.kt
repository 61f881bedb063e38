package sk.brilevan.app

import app.calendarsync.WebAppBridge
import androidx.work.WorkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScreenTest : AppTest() {

    @Test
    fun startLoadsTheAppWithTheBridgeAndSchedulesWork() {
        val activity = launch().get()
        val web = shadowOf(activity.webView)
        assertEquals("https://fielddesk.example/app/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("BrileVanNative") is WebAppBridge)
        val settings = activity.webView.settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertTrue(settings.userAgentString.endsWith(" BrileVan/2.30.0"))
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("sm_update_check").get().size)
    }
}
