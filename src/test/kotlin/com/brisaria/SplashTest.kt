/*
 * Checks the splashTime event, both as measured from SplashActivity to the next screen and as
 * formatted from given durations.
 */
package com.brisaria

import android.os.Looper
import com.brisaria.event.SetAnalytics
import com.brisaria.example.MainActivity
import com.brisaria.example.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class SplashTest : AppTest() {

    @Test
    fun theTimeFromTheLauncherToTheNextScreenIsSent() {
        launch(SplashActivity::class.java)
        // Both a real second and a looper second pass before the next screen starts, so the
        // reported time is at least 00:01 by either clock.
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Starts the activity that SplashActivity requested, taken from the shadow application.
        launch(MainActivity::class.java, shadowOf(app).nextStartedActivity)
        val splash = event("splashTime")
        assertEquals("auto", splash.getString("eventType"))
        val (minutes, seconds) = splash.getJSONObject("properties").getString("time").split(":").map { it.toInt() }
        assertTrue(minutes * 60 + seconds >= 1)
    }

    @Test
    fun splashTimesReadAsMinutesAndSeconds() {
        // The auto form takes seconds: 125 is 2 min 5 s, read as 02:05. The manual form takes
        // milliseconds: 89,500 ms is 89.5 s, expected as 01:30, so the half second rounds up.
        SetAnalytics.getInstance().autoSetSplashTimeEvent(125)
        SetAnalytics.getInstance().setSplashTimeEvent(89_500)
        assertEquals("auto", event("splashTime") { it.getString("time") == "02:05" }.getString("eventType"))
        assertEquals("manual", event("splashTime") { it.getString("time") == "01:30" }.getString("eventType"))
    }
}
