/*
 * Checks the screen and fragment events sent as activities resume, using two small activities
 * defined here as hosts. FragmentHostActivity commits a PageFragment synchronously in onCreate, so
 * the fragment resumes along with its activity. TitledActivity has no action bar, and its screen
 * name is expected to come from its title. The last test calls AllScreenTracker.logScreenOnce
 * directly to pin down its de-duplication by name and time.
 */
package com.brisaria

import android.app.Activity
import android.os.Bundle
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.brisaria.alldatget.AllScreenTracker
import com.brisaria.example.PageFragment
import com.brisaria.example.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Test

/** An app screen that holds one fragment. */
class FragmentHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Id 42 is the container the fragment is added to on the next line, and commitNow adds it
        // before onCreate returns.
        setContentView(FrameLayout(this).apply { id = 42 })
        supportFragmentManager.beginTransaction().add(42, PageFragment()).commitNow()
    }
}

/** An app screen with a title and no action bar. */
class TitledActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be set before super.onCreate to take effect, and the test expects the
        // screen to be named by the title set below.
        setTheme(android.R.style.Theme_Material_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        title = "Plain"
        setContentView(FrameLayout(this))
    }
}

class ScreenTest : AppTest() {

    @Test
    fun resumedScreensAndFragmentsAreSentOnce() {
        val splash = launch(SplashActivity::class.java)
        val screen = event("screenInfo").getJSONObject("properties")
        assertEquals("Splash ${SplashActivity::class.java.name}", "${screen.getString("screenName")} ${screen.getString("screenClass")}")
        // Pausing and resuming the same activity must not send a second screenInfo, as the count
        // check below confirms.
        splash.pause().resume()
        launch(FragmentHostActivity::class.java)
        val fragment = event("fragmentInfo").getJSONObject("properties")
        assertEquals("${FragmentHostActivity::class.java.name} ${PageFragment::class.java.name}",
            "${fragment.getString("screenClass")} ${fragment.getString("fragmentClass")}")
        // Exactly one screenInfo is expected across the splash resume, its pause and resume, and
        // the fragment host launch.
        assertEquals(1, events("screenInfo").size)
    }

    @Test
    fun aScreenWithoutAnActionBarIsNamedByItsTitle() {
        launch(TitledActivity::class.java)
        assertEquals("Plain", event("screenInfo").getJSONObject("properties").getString("screenName"))
    }

    @Test
    fun aScreenIsLoggedOnceWithinItsWindow() {
        var runs = 0
        // The same name twice in a row runs the block only once.
        AllScreenTracker.logScreenOnce("a") { runs++ }
        AllScreenTracker.logScreenOnce("a") { runs++ }
        assertEquals(1, runs)
        AllScreenTracker.logScreenOnce("b") { runs++ }
        // A different name in between lets "a" run again, which makes three runs.
        AllScreenTracker.logScreenOnce("a") { runs++ }
        assertEquals(3, runs)
        // After 1.6 s the window for "a" has passed, so the block runs a fourth time.
        Thread.sleep(1600)
        AllScreenTracker.logScreenOnce("a") { runs++ }
        assertEquals(4, runs)
    }
}
