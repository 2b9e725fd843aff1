package com.brisaria.example

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Runs the example under Robolectric against the backend stand-in: the app starts, its launcher
 * opens MainActivity, and what the backend received is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        Backend.start(app)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        splash.pause().stop().destroy()
        Backend.await { it.optJSONObject("request")?.optString("eventName") == "tabInfo" }
        Backend.received().forEach { line ->
            line.optJSONObject("request")?.optJSONObject("properties")?.remove("image")
            println(line)
        }
    }
}
