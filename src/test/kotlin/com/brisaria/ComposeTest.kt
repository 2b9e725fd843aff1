/*
 * Hosts a Compose screen inside an activity and checks that the SDK reports it once, both as an
 * activity screen and as a nav route. The second test forces recompositions of the nav host and
 * expects no more route logs.
 */
package com.brisaria

import android.os.Bundle
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brisaria.compose.ComposeScreenTracker
import com.brisaria.compose.TrackedNavHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/** An app screen drawn with Compose, navigating through the SDK's TrackedNavHost. */
class ComposeHostActivity : ComponentActivity() {
    /** State of the screen around the nav host; a change recomposes the host. */
    var taps by mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ComposeView(this).apply {
            // The test expects this description as the screenName of the screenInfo event.
            contentDescription = "Compose home"
            setContent {
                val navController = rememberNavController()
                ComposeScreenTracker.AutoTrackNavScreens(navController)
                // Reading taps here makes each change recompose the content that holds the nav
                // host.
                val shown = taps
                TrackedNavHost(navController, startDestination = "home") { composable("home") { shown } }
            }
        })
    }
}

class ComposeTest : AppTest() {

    @Test
    fun composeScreensAndTheirRoutesAreTracked() {
        launch(ComposeHostActivity::class.java)
        val screen = event("screenInfo").getJSONObject("properties")
        assertEquals("Compose home ${ComposeHostActivity::class.java.name}", "${screen.getString("screenName")} ${screen.getString("screenClass")}")
        // The route is seen in ComposeScreenTracker's log line rather than in an event.
        assertTrue(ShadowLog.getLogsForTag("ComposeScreenTracker").any { it.msg == "Screen Tracked: home" })
    }
}

/** Runs in a process of its own: the SDK's screen state lasts for the process. */
class ComposeRecompositionTest : AppTest() {
    @Test
    fun aRecomposedNavHostTracksNoScreenAgain() {
        val host = launch(ComposeHostActivity::class.java).get()
        event("screenInfo")
        // Counts the route log lines so far; the count taken before the taps must not grow.
        fun tracked() = ShadowLog.getLogsForTag("ComposeScreenTracker").count { it.msg == "Screen Tracked: home" }
        val before = tracked()
        // Each change is followed by 100 ms of looper time so the recomposition actually runs.
        repeat(3) {
            host.taps++
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        assertEquals(before, tracked())
    }
}
