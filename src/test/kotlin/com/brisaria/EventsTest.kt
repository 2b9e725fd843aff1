/*
 * Sends the SDK's manual events straight from code and checks the properties the backend receives:
 * ads, custom events with their value filtering, session updates for language and permission, and
 * the manual screen, fragment and background calls. The activity is built but never launched, so
 * no automatic screen events are mixed in.
 */
package com.brisaria

import com.brisaria.event.Analytics1
import com.brisaria.event.SetAnalytics
import com.brisaria.example.Backend
import com.brisaria.example.PageFragment
import com.brisaria.example.SecondActivity
import com.brisaria.myenum.AdsAction
import com.brisaria.myenum.AdsCompany
import com.brisaria.myenum.AdsType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric

class EventsTest : AppTest() {
    /**
     * Lazy: built only in the tests that use it, and never created.
     */
    private val activity by lazy { Robolectric.buildActivity(SecondActivity::class.java).get() }

    @Test
    fun adEventsAreSent() {
        Analytics1.setAdsRequestEvent(AdsCompany.Admob, AdsType.Banner, AdsAction.Request, activity, "unit", "u1")
        Analytics1.setAdsLoadEvent(AdsCompany.Admob, AdsType.Banner, AdsAction.Loaded, activity, "unit", "u2")
        Analytics1.setAdsImpressionEvent(AdsCompany.Admob, AdsType.Banner, AdsAction.Show, activity, "unit", "u3", "s3")
        Analytics1.setAdsFailedEvent(AdsCompany.Admob, AdsType.Banner, AdsAction.Failed, activity, "unit", "u4", null, "3", "No fill")
        Analytics1.setAdsClickEvevnt(AdsCompany.Admob, AdsType.Banner, AdsAction.Click, activity, "unit", "u5", null)
        Analytics1.setAdsPaidEvent(AdsCompany.Admob, AdsType.Banner, activity, "unit", "u6", null, "USD", "1.0", "1234.5")
        Analytics1.setAdsEvent(AdsCompany.Facebook, AdsType.Native, AdsAction.Show)
        Analytics1.setAdsBlockEvent(AdsCompany.Lovin, AdsType.Rewarded)
        // Seven ad calls go to adsInfo and the block call to adsBlockInfo; the test waits for all
        // of them.
        Backend.await { events("adsInfo").size == 7 && events("adsBlockInfo").size == 1 }

        // Keyed by uniqId; setAdsEvent passes none, so its event is found under the empty key.
        val ads = events("adsInfo").associateBy { it.getJSONObject("properties").optString("uniqId") }
        assertEquals(setOf("manual"), (events("adsInfo") + events("adsBlockInfo")).map { it.getString("eventType") }.toSet())
        val request = ads.getValue("u1").getJSONObject("properties")
        // Company and format arrive in lower case, while the action keeps the enum's own spelling.
        assertEquals("admob|banner|Request|unit|${SecondActivity::class.java.name}",
            listOf("adCompany", "adFormat", "action", "adUnitId", "screenClass").joinToString("|") { request.getString(it) })
        assertEquals("s3", ads.getValue("u3").getJSONObject("properties").getString("subUniqId"))
        assertEquals("No fill", ads.getValue("u4").getJSONObject("properties").getString("errorMessage"))
        // Unlike Request, the Click action arrives in lower case.
        assertEquals("click", ads.getValue("u5").getJSONObject("properties").getString("action"))
        val paid = ads.getValue("u6").getJSONObject("properties")
        // The paid call is sent as finish, and the test expects the dots in its two numbers sent
        // as '#'.
        assertEquals("finish 1234#5 1#0 USD", listOf("action", "microValue", "precisionType", "currencyCode").joinToString(" ") { paid.getString(it) })
        assertEquals("Show", ads.getValue("").getJSONObject("properties").getString("action"))
        // A block event carries only company and format.
        assertEquals("""{"adCompany":"lovin","adFormat":"rewarded"}""", events("adsBlockInfo")[0].getJSONObject("properties").toString())
    }

    @Test
    fun customEventsDropBlankAndZeroStrings() {
        Analytics1.setCustomEvent("opened")
        // The blank and "0" strings are dropped, while the number 0 is kept.
        Analytics1.setCustomEvent("level_up", JSONObject().put("level", "3").put("blank", " ").put("zero", "0").put("score", 0))
        // A custom event without properties is sent with an empty object.
        assertEquals(0, event("opened").getJSONObject("properties").length())
        val levelUp = event("level_up")
        assertEquals("custom", levelUp.getString("eventType"))
        assertEquals("""{"level":"3","score":0}""", levelUp.getJSONObject("properties").toString())
    }

    @Test
    fun languageAndPermissionUpdatesAreSentInTheSession() {
        Analytics1.setLanguageUpdate("de")
        Analytics1.setPermissionUpdate("android.permission.CAMERA")
        // Each update comes as its own sessionUpdate whose first properties object holds the
        // changed field.
        request("sessionUpdate") { it.getJSONArray("properties").getJSONObject(0).optString("app_language") == "de" }
        request("sessionUpdate") { it.getJSONArray("properties").getJSONObject(0).optString("app_permission") == "android.permission.CAMERA" }
    }

    @Test
    fun manualScreenCallsAreSent() {
        val fragment = PageFragment()
        SetAnalytics.getInstance().setActivityEvent("Checkout", activity)
        // The fragment was never attached; its index is taken from the argument.
        SetAnalytics.getInstance().setFragmentEvent("Cart", activity, fragment, 2)
        SetAnalytics.getInstance().setBackGroundEvent("Cart", activity, fragment)
        val screen = event("screenInfo")
        assertEquals("manual", screen.getString("eventType"))
        assertEquals("Checkout", screen.getJSONObject("properties").getString("screenName"))
        // The index is sent as a number.
        assertEquals(2, event("fragmentInfo").getJSONObject("properties").getInt("fragmentIndex"))
        val background = event("appBackground").getJSONObject("properties")
        assertEquals("Cart ${SecondActivity::class.java.name} ${PageFragment::class.java.name}",
            listOf("screenName", "screenClass", "fragmentClass").joinToString(" ") { background.getString(it) })
        // The manual background call sends no tabName.
        assertFalse(background.has("tabName"))
    }
}
