/*
 * Checks the appBackground and appForeground events, which are driven by ProcessLifecycleOwner and
 * carry the last screen and its fragment. The second half sends the app to the background and back
 * while a dialog is open, then expects the next screen change to be reported as usual.
 */
package com.brisaria

import android.os.Looper
import android.view.View
import com.brisaria.example.MainActivity
import com.brisaria.example.R
import com.brisaria.example.SecondActivity
import androidx.startup.InitializationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class BackgroundTest : AppTest() {

    @Test
    fun leavingAndReturningSendsTheLastScreenTwice() {
        // Android creates the manifest's providers before the app; androidx.startup starts ProcessLifecycleOwner.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        // Launched only after the provider has started, so the process lifecycle sees this
        // activity.
        val host = launch(FragmentHostActivity::class.java)
        event("fragmentInfo")
        host.pause().stop()
        // ProcessLifecycleOwner reports the app stopped only after a short delay, so the looper is
        // run a second ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val background = event("appBackground").getJSONObject("properties")
        assertEquals(FragmentHostActivity::class.java.name, background.getString("screenClass"))
        assertEquals("com.brisaria.example.PageFragment", background.getString("fragmentClass"))
        // Restarting the same activity brings the app to the foreground with the same fragment.
        host.restart().resume()
        val foreground = event("appForeground").getJSONObject("properties")
        assertEquals("com.brisaria.example.PageFragment", foreground.getString("fragmentClass"))

        // Returning while a dialog is open: the skipped resume uses up the return's one skip too.
        host.pause()
        val second = launch(SecondActivity::class.java)
        event("screenInfo")
        host.stop()
        // Opening the dialog on SecondActivity makes the return below resume that screen with the
        // dialog still showing.
        second.get().findViewById<View>(R.id.open_dialog).performClick()
        event("dialog")
        second.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        second.restart().resume()
        ShadowDialog.getLatestDialog().dismiss()
        second.pause()
        // The tabInfo wait shows that screen events go on normally once the dialog is gone.
        launch(MainActivity::class.java)
        event("tabInfo")
    }
}
