/*
 * Checks the userUpdate requests that carry the install referrer and the push token. The referrer
 * is read as a query string from SPManager and turned into a fixed list of six fields, with
 * not_found for any that are absent. It is sent only until the sended_referrer flag is set, while
 * the token is sent again on each initialize. The first test plants both values, by reflection and
 * through preferences, before initializing.
 */
package com.brisaria

import android.content.Context
import com.brisaria.event.Analytics1
import com.brisaria.example.Backend
import com.brisaria.model.UserUpdateModel
import com.brisaria.utils.Constant
import com.brisaria.utils.SPManager
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UserUpdateTest : AppTest() {
    /**
     * Finds the userUpdate whose first property object has the given key, and returns that object.
     */
    private fun update(key: String) = request("userUpdate") { it.getJSONArray("properties").getJSONObject(0).has(key) }
        .getJSONArray("properties").getJSONObject(0)

    @Test
    fun theReferrerIsSentOnceAndTheTokenEachSession() {
        // What the device holds once Play services issued a token and the Play Store reported the referrer;
        // neither service exists under Robolectric. The token goes into the store Firebase reads it from.
        val store = FirebaseMessaging::class.java.getDeclaredMethod("getStore", Context::class.java)
            .apply { isAccessible = true }.invoke(null, app)!!
        store.javaClass.getMethod("saveToken", String::class.java, String::class.java, String::class.java, String::class.java)
            .apply { isAccessible = true }.invoke(store, "", "1234567890", "token-1", "0")
        SPManager.getInstance().saveString(Constant.referrer, "utm_source=news&utm_campaign=spring")
        Analytics1.initialize(app, "example-key", "example-organization", false)

        assertEquals("""[{"utm_source":"news"},{"utm_medium":"not_found"},{"utm_term":"not_found"},{"utm_content":"not_found"},{"utm_campaign":"spring"},{"anid":"not_found"}]""",
            update("referrer").getJSONArray("referrer").toString())
        assertEquals("token-1", update("fcm").getString("fcm"))
        // From here only new traffic counts, so the second initialize is judged on its own.
        since = Backend.received().size
        Analytics1.initialize(app, "example-key", "example-organization", false)
        update("fcm")
        // The second initialize must send a token update and no referrer update, because the
        // referrer has already been sent once.
        assertEquals(listOf("fcm"), Backend.received().drop(since).filter { it.getString("name") == "userUpdate" }
            .map { it.getJSONObject("request").getJSONArray("properties").getJSONObject(0).keys().next() })
    }

    @Test
    fun referrerFieldsAreReadFromItsQuery() {
        // gclid being present turns utm_source into googleAds. In shoes=red, the value ends at the
        // second equals sign, giving shoes. broken has no value and is ignored. The missing
        // utm_content and utm_campaign become not_found.
        SPManager.getInstance().saveString(Constant.referrer, "utm_source=news&utm_medium=cpc&gclid=abc&utm_term=shoes=red&anid=a1&broken")
        val referrer = runBlocking { UserUpdateModel.getReferrerJson() }!!.getJSONObject(0).getJSONArray("referrer")
        assertEquals("""[{"utm_source":"googleAds"},{"utm_medium":"cpc"},{"utm_term":"shoes"},{"utm_content":"not_found"},{"utm_campaign":"not_found"},{"anid":"a1"}]""",
            referrer.toString())
        // Once the sent flag is set, getReferrerJson returns null.
        SPManager.getInstance().saveBoolean(Constant.sended_referrer, true)
        assertNull(runBlocking { UserUpdateModel.getReferrerJson() })
    }
}
