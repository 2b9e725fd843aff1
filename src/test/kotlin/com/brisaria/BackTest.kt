/*
 * Checks the backScreen event: the automatic one sent when a screen lower on the stack returns,
 * and the manual one sent by setBackEvent. The tests drive the activity lifecycles by hand in the
 * order Android uses when one screen covers another and is later uncovered.
 */
package com.brisaria

import com.brisaria.event.SetAnalytics
import com.brisaria.example.Backend
import com.brisaria.example.MainActivity
import com.brisaria.example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class BackTest : AppTest() {

    @Test
    fun returningToAScreenOnTheStackSendsABackEvent() {
        // Waiting for each screen's event before moving on makes sure the SDK has recorded that
        // screen first.
        val main = launch(MainActivity::class.java)
        event("tabInfo")
        main.pause()
        val second = launch(SecondActivity::class.java)
        event("screenInfo") { it.getString("screenClass") == SecondActivity::class.java.name }
        main.stop()
        // Going back: the top screen pauses, the lower one restarts and resumes, and only then is
        // the top one stopped and destroyed.
        second.pause()
        main.restart().resume()
        second.stop().destroy()
        val back = event("backScreen")
        assertEquals("auto", back.getString("eventType"))
        val properties = back.getJSONObject("properties")
        // The previous screen is the one just left, and tabInfo carries the tab main reported.
        assertEquals("${MainActivity::class.java.name} ${SecondActivity::class.java.name} Home",
            listOf("currentScreenClass", "previousScreenClass", "tabInfo").joinToString(" ") { properties.getString(it) })
    }

    @Test
    fun aManualBackEventNamesBothScreens() {
        // Built but never created: setBackEvent needs only the instance.
        val second = Robolectric.buildActivity(SecondActivity::class.java).get()
        SetAnalytics.getInstance().setBackEvent("Home", MainActivity::class.java, second)
        val properties = event("backScreen").getJSONObject("properties")
        assertEquals("Home ${MainActivity::class.java.name} ${SecondActivity::class.java.name}",
            listOf("screenName", "currentScreenClass", "previousScreenClass").joinToString(" ") { properties.getString(it) })
    }
}

/** Runs in a process of its own: the SDK's screen state lasts for the process. */
class BackReopenTest : AppTest() {
    @Test
    fun aScreenOpenedAgainAfterItFinishedIsNotABack() {
        val second = launch(SecondActivity::class.java)
        event("screenInfo")
        second.pause()
        val host = launch(FragmentHostActivity::class.java)
        event("fragmentInfo")
        second.get().finish()
        second.stop().destroy()
        host.pause()
        // Moving the start mark past the first screenInfo for SecondActivity keeps that earlier
        // event from satisfying the wait below.
        since = Backend.received().size
        launch(SecondActivity::class.java)
        event("screenInfo") { it.getString("screenClass") == SecondActivity::class.java.name }
    }
}
