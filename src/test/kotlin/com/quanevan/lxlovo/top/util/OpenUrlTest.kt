package com.quanevan.lxlovo.top.util

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.quanevan.lxlovo.top.UpdateBrowserActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OpenUrlTest {
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    @Test
    fun opensInTheAppBrowserOrOutside() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        openUrl(activity, "https://example.org/a", true)
        val inApp = shadowOf(app).nextStartedActivity
        assertEquals(UpdateBrowserActivity::class.java.name, inApp.component?.className)
        assertEquals("https://example.org/a", inApp.getStringExtra(UpdateBrowserActivity.EXTRA_URL))

        openUrl(app, "https://example.org/b", false)
        val outside = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://example.org/b", outside.dataString)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, outside.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
