/*
 * Checks the language event: the launch sends the app's current language as auto, and
 * setAppLanguage sends manual events and a sessionUpdate.
 */
package com.brisaria

import com.brisaria.event.SetAnalytics
import com.brisaria.example.SecondActivity
import org.junit.Assert.assertEquals
import org.junit.Test

class LanguageTest : AppTest() {

    @Test
    fun theAppLanguageIsSentWhenItChanges() {
        val second = launch(SecondActivity::class.java).get()
        event("language")
        // The repeated "fr" call is expected to send nothing, since the language has not changed.
        SetAnalytics.getInstance().setAppLanguage(second, "fr")
        SetAnalytics.getInstance().setAppLanguage(second, "fr")
        SetAnalytics.getInstance().setAppLanguage(second, "de")
        event("language") { it.getString("languageCode") == "de" }
        // The first entry comes from the launch itself.
        assertEquals(listOf("English en auto", "French fr manual", "German de manual"), events("language").map {
            val properties = it.getJSONObject("properties")
            "${properties.getString("languageName")} ${properties.getString("languageCode")} ${it.getString("eventType")}"
        })
        request("sessionUpdate") { it.getJSONArray("properties").getJSONObject(0).optString("app_language") == "de" }
    }
}
