/*
 * Checks that a tracked screen is uploaded with a JPEG screenshot, and that screenshots stay off
 * when the app is not debuggable.
 */
package com.brisaria

import android.content.pm.ApplicationInfo
import android.util.Base64
import com.brisaria.alldatget.AllScreenTracker
import com.brisaria.event.Analytics1
import com.brisaria.example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ScreenshotTest : AppTest() {

    @Test
    fun aTrackedScreenIsSentWithItsScreenshot() {
        launch(SecondActivity::class.java)
        // The screenShot request nests the screen event's own properties inside its properties.
        val shot = request("screenShot").getJSONObject("properties")
        assertEquals("Second screenInfo ${SecondActivity::class.java.name}",
            "${shot.getString("screenName")} ${shot.getString("eventName")} ${shot.getJSONObject("properties").getString("screenClass")}")
        val jpeg = Base64.decode(shot.getString("image"), Base64.DEFAULT)
        // A base64-decoded JPEG must start with the bytes FF D8.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), jpeg.take(2))
    }

    @Test
    fun onlyDebuggableAppsTakeScreenshots() {
        // Clears the debuggable flag before initializing again, so initialize sees a release build
        // and must leave captureScreenShot false.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        Analytics1.initialize(app, "example-key", "example-organization", true)
        assertFalse(AllScreenTracker.captureScreenShot)
    }
}
