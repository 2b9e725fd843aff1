/*
 * Checks the dialog event: open and close for a real AlertDialog, manual and auto calls filtered
 * by the statuses the backend sent, and, by sending a marker event after some looper time, which
 * windows count as dialogs and how often each one is reported.
 */
package com.brisaria

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import com.brisaria.event.Analytics1
import com.brisaria.event.SetAnalytics
import com.brisaria.example.R
import com.brisaria.example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

class DialogTest : AppTest() {

    @Test
    fun aDialogOpeningAndClosingIsSent() {
        val second = launch(SecondActivity::class.java).get()
        event("screenInfo")
        second.findViewById<View>(R.id.open_dialog).performClick()
        val open = event("dialog").getJSONObject("properties")
        // The dialog name is the dialog's class name, and the screen is the activity that opened
        // it.
        assertEquals("open AlertDialog ${SecondActivity::class.java.name}",
            listOf("action", "dialogName", "screenClass").joinToString(" ") { open.getString(it) })
        ShadowDialog.getLatestDialog().dismiss()
        event("dialog") { it.getString("action") == "close" }
    }

    @Test
    fun eventsTheBackendSwitchedOffAreDropped() {
        // Built but never created: the dialog calls need only the instance.
        val second = Robolectric.buildActivity(SecondActivity::class.java).get()
        // stubs/settings.json switches manual dialog events off and leaves auto ones on
        request("sessionStart")
        SetAnalytics.getInstance().setDialogEvent("Rate us", "open", second)
        SetAnalytics.getInstance().autoSetDialogEvent("Rate us", "close", second)
        // Waiting for the auto event first; the check below then shows the manual one was never
        // sent.
        event("dialog") { it.getString("dialogName") == "Rate us" }
        assertEquals(listOf("auto"), events("dialog").filter { it.getJSONObject("properties").getString("dialogName") == "Rate us" }
            .map { it.getString("eventType") })
    }
}

/** The SDK's screen state lasts for the process, so each case that opens screens runs in its own. */
abstract class DialogWatchTest : AppTest() {
    /** The dialog events sent in this test once the app has run this long. */
    fun dialogEventsBy(time: Duration): List<JSONObject> {
        // Runs the looper so any delayed dialog detection has happened before the marker is sent.
        shadowOf(Looper.getMainLooper()).idleFor(time)
        Analytics1.setCustomEvent("marker")
        // Once the marker has reached the backend, the dialog events sent before it are expected
        // to be there too.
        event("marker")
        return events("dialog")
    }
}

class DialogComposeScreenTest : DialogWatchTest() {
    @Test
    fun aScreenDrawnWithComposeIsNoDialog() {
        launch(SecondActivity::class.java)
        event("screenInfo")
        launch(ComposeHostActivity::class.java)
        event("screenInfo") { it.getString("screenClass") == ComposeHostActivity::class.java.name }
        // Another activity's window, here one drawn with Compose, must not be reported as a
        // dialog.
        assertEquals(0, dialogEventsBy(Duration.ofSeconds(1)).size)
    }
}

class DialogTapTest : DialogWatchTest() {
    @Test
    fun tapsOnAWatchedScreenKeepTheAppsListenerAndReportEachDialogOnce() {
        val second = launch(SecondActivity::class.java).get()
        val button = second.findViewById<View>(R.id.open_dialog)
        var touches = 0
        // Returns false so the touch still goes on to the view; counting it shows the app's
        // listener stays in place.
        button.setOnTouchListener { _, _ -> touches++; false }
        event("screenInfo")
        // A layout pass on the watched screen, let run by the idle below.
        button.requestLayout()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        button.performClick()
        event("dialog")
        // A dialog shown from code rather than by a click is expected as a second open event.
        AlertDialog.Builder(second).setMessage("Another").show()
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        assertEquals(1, touches)
        assertEquals(listOf("open", "open"), dialogEventsBy(Duration.ofSeconds(1)).map { it.getJSONObject("properties").getString("action") })
    }
}
