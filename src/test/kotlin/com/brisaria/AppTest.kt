package com.brisaria

import android.app.Activity
import android.app.Application
import android.content.Intent
import com.brisaria.example.Backend
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** The example app, started by Robolectric, with the backend stand-in running. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** How many requests the backend had received when this test began; the test reads the rest. */
    var since = 0

    @Before
    fun startBackend() {
        Backend.start(app)
        since = Backend.received().size
    }

    /** The first request of this socket event name in this test that matches. */
    fun request(name: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        Backend.await(since) { it.getString("name") == name && match(it.getJSONObject("request")) }.getJSONObject("request")

    /** The first event of this name in this test whose properties match. */
    fun event(name: String, match: (JSONObject) -> Boolean = { true }): JSONObject =
        request("event") { it.getString("eventName") == name && match(it.getJSONObject("properties")) }

    fun events(name: String): List<JSONObject> = Backend.received().drop(since).map { it.getJSONObject("request") }
        .filter { it.optString("eventName") == name }

    /** Started in Android's order: the window is attached before the work the resume posts runs. */
    fun <T : Activity> launch(activity: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(activity, intent).create().start().postCreate(null).visible().resume()
}
