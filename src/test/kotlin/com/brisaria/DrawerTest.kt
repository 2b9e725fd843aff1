/*
 * Checks the drawer event: opening and closing a DrawerLayout is sent as auto, and setDrawerEvent
 * as manual. The expected list holds three events, one of them a close sent as auto.
 */
package com.brisaria

import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.brisaria.event.SetAnalytics
import com.brisaria.example.MainActivity
import com.brisaria.example.R
import org.junit.Assert.assertEquals
import org.junit.Test

class DrawerTest : AppTest() {

    @Test
    fun drawerOpeningAndClosingIsSentOnceEach() {
        val main = launch(MainActivity::class.java).get()
        event("tabInfo")
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer)
        // Without animation the drawer opens at once, so its event follows right away.
        drawer.openDrawer(GravityCompat.START, false)
        assertEquals(MainActivity::class.java.name, event("drawer") { it.getString("action") == "open" }.getJSONObject("properties").getString("screenClass"))
        drawer.closeDrawer(GravityCompat.START, false)
        SetAnalytics.getInstance().setDrawerEvent(main, "close")
        SetAnalytics.getInstance().setDrawerEvent(main, "open")
        // Waits until three drawer events have arrived before checking their order.
        event("drawer") { it.getString("action") == "open" && events("drawer").size == 3 }
        assertEquals(listOf("open auto", "close auto", "open manual"),
            events("drawer").map { "${it.getJSONObject("properties").getString("action")} ${it.getString("eventType")}" })
    }
}
