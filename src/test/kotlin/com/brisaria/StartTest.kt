/*
 * Checks the start-up traffic of Analytics1.initialize as the example Backend records it. A
 * deviceRegister must carry the key, the organization, the stored device id and device properties,
 * followed by a sessionStart for that device. Events made before the session must follow its
 * sessionStart in the order they were made. An empty key must leave the socket without a session
 * and send no custom events.
 */
package com.brisaria

import android.os.Build
import com.brisaria.event.Analytics1
import com.brisaria.event.SetAnalytics
import com.brisaria.example.Backend
import com.brisaria.socket.SocketManager
import com.brisaria.utils.Constant
import com.brisaria.utils.SPManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {

    @Test
    fun initializeRegistersTheDeviceAndStartsASession() {
        // The device id is read before initializing again, and the second initialize at the end
        // must keep it.
        val deviceId = SPManager.getInstance().getString(Constant.DEVICE_ID)
        val register = request("deviceRegister")
        assertEquals("example-key", register.getString("apiKey"))
        assertEquals("example-organization", register.getString("organization"))
        assertEquals(deviceId, register.getString("deviceId"))
        assertTrue(register.getJSONArray("deviceProperties").toString().contains("{\"model\":\"${Build.MODEL}\"}"))

        val session = request("sessionStart")
        assertEquals(deviceId, session.getString("deviceId"))
        assertTrue(session.getJSONArray("deviceProperties").toString().contains("{\"app_language\":\"en\"}"))

        Analytics1.initialize(app, "example-key", "example-organization", false)
        assertEquals(deviceId, SPManager.getInstance().getString(Constant.DEVICE_ID))
    }

    @Test
    fun requestsWaitForTheSessionAndGoInOrder() {
        SetAnalytics.getInstance().setSplashTimeEvent(1000)
        SetAnalytics.getInstance().setSplashTimeEvent(2000)
        // The session id is taken from the second event, and both events must carry it.
        val session = event("splashTime") { it.getString("time") == "00:02" }.getString("uniqueSessionId")
        val received = Backend.received().drop(since)
        // This finds where this session's sessionStart falls in the traffic recorded since the
        // test began; the events are looked for only after it.
        val started = received.indexOfFirst { it.getString("name") == "sessionStart" && it.getJSONObject("request").getString("uniqueSessionId") == session }
        val sent = received.drop(started).map { it.getJSONObject("request") }.filter { it.optString("eventName") == "splashTime" }
        assertEquals(listOf("00:01", "00:02"), sent.map { it.getJSONObject("properties").getString("time") })
        assertTrue(started >= 0 && sent.all { it.getString("uniqueSessionId") == session })
        // indexId grows with send order, so the 1000 ms event must have the smaller one.
        assertTrue(sent[0].getInt("indexId") < sent[1].getInt("indexId"))
    }

    @Test
    fun anUnregisteredKeyGetsNoSession() {
        // Waits for the session from the setup's initialize, so that its traffic is not mistaken
        // for the one started below.
        request("sessionStart")
        Analytics1.initialize(app, "", "example-organization", false)
        Analytics1.setCustomEvent("never_sent")
        request("deviceRegister") { it.optString("apiKey").isEmpty() }
        // A second passes so that a late session start would show up before the checks.
        Thread.sleep(1000)
        assertFalse(SocketManager.getInstance().getSessionStart())
        assertTrue(events("never_sent").isEmpty())
    }
}
