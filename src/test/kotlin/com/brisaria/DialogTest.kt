package com.brisaria

import android.view.View
import com.brisaria.event.SetAnalytics
import com.brisaria.example.R
import com.brisaria.example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowDialog

class DialogTest : AppTest() {

    @Test
    fun aDialogOpeningAndClosingIsSent() {
        val second = launch(SecondActivity::class.java).get()
        event("screenInfo")
        second.findViewById<View>(R.id.open_dialog).performClick()
        val open = event("dialog").getJSONObject("properties")
        assertEquals("open AlertDialog ${SecondActivity::class.java.name}",
            listOf("action", "dialogName", "screenClass").joinToString(" ") { open.getString(it) })
        ShadowDialog.getLatestDialog().dismiss()
        event("dialog") { it.getString("action") == "close" }
    }

    @Test
    fun eventsTheBackendSwitchedOffAreDropped() {
        val second = Robolectric.buildActivity(SecondActivity::class.java).get()
        // stubs/settings.json switches manual dialog events off and leaves auto ones on
        request("sessionStart")
        SetAnalytics.getInstance().setDialogEvent("Rate us", "open", second)
        SetAnalytics.getInstance().autoSetDialogEvent("Rate us", "close", second)
        event("dialog") { it.getString("dialogName") == "Rate us" }
        assertEquals(listOf("auto"), events("dialog").filter { it.getJSONObject("properties").getString("dialogName") == "Rate us" }
            .map { it.getString("eventType") })
    }
}
