package com.brisaria

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.compose.ui.platform.ComposeView
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brisaria.compose.ComposeScreenTracker
import com.brisaria.compose.TrackedNavHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowLog

/** An app screen drawn with Compose, navigating through the SDK's TrackedNavHost. */
class ComposeHostActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(ComposeView(this).apply {
            contentDescription = "Compose home"
            setContent {
                val navController = rememberNavController()
                ComposeScreenTracker.AutoTrackNavScreens(navController)
                TrackedNavHost(navController, startDestination = "home") { composable("home") {} }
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
        assertTrue(ShadowLog.getLogsForTag("ComposeScreenTracker").any { it.msg == "Screen Tracked: home" })
    }
}
