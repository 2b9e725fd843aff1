/*
 * Drives the Firebase messaging service directly under Robolectric and checks what ends up in the
 * notification manager's shadow. Each test builds a data-only RemoteMessage with message, hands it
 * to the service through post, and inspects the Notification that appears. post records the
 * notifications already posted before it delivers, so only a new one counts as the result. Because
 * JUnit creates a fresh test instance per test, the lazily created service is shared only by the
 * posts within one test.
 */
package com.brisaria

import android.app.Notification
import android.app.NotificationManager
import android.media.AudioAttributes
import android.os.Looper
import com.brisaria.example.SecondActivity
import com.brisaria.example.SplashActivity
import com.brisaria.notification.MyFirebaseMessagingService
import com.brisaria.notification.NotificationHelper
import com.brisaria.utils.SPManager
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class PushTest : AppTest() {
    /**
     * Built and created on first use, so the service's onCreate has run before any message or
     * token reaches it.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }

    /** A data message as FCM delivers it, every value a string. */
    private fun message(type: String, silent: String = "false", clickURL: String = "", redirectData: String = "") =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(
            "notificationId" to "7", "notificationType" to type, "silent" to silent, "title" to "Sale",
            "description" to "Half price today", "largeIconURL" to "", "vibrationPattern" to "[0,200]",
            "clickURL" to clickURL, "bigPictureURL" to "", "bottombarText" to "Shop",
            "bottombarURL" to "https://example.com/shop", "titleTextColor" to "#000000", "descriptionTextColor" to "#333333",
            "bottombarBgColor" to "#1565C0", "bottombarTextColor" to "#FFFFFF", "smallPictureURL" to "",
            "bottombarURL2" to "https://example.com/later", "bottomBarText2" to "Later", "clickURL2" to "https://example.com/picture",
            "bottomButtonStrokeColor" to "#1565C0", "bottomButtonBgColor" to "#FFFFFF", "bottomBarTextColor2" to "#2E7D32",
            "bottomButtonStrokeColor2" to "#2E7D32", "bottomButtonBgColor2" to "#FFFFFF", "redirectData" to redirectData,
        )).build()

    /** The notification the message posts, or null when it posts none. */
    private fun post(message: RemoteMessage): Notification? {
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Earlier posts in the same test stay in the shadow manager, so a new notification is
        // recognised only by not being in this set.
        val before = notifications.allNotifications.toSet()
        service.onMessageReceived(message)
        // Polls so that a notification posted after onMessageReceived returns is still caught: up
        // to 100 rounds of idling the main looper and sleeping 10 ms, about a second, before
        // giving up with null.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            notifications.allNotifications.firstOrNull { it !in before }?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun everyTypeIsPostedAndASilentOneIsNot() {
        // Types 1 and 2 are checked by their title extra. Types 3 to 10 are checked by a layout
        // resource named after the type: for type 3 that is notification_type3, which must be the
        // layout of either the collapsed or the expanded view.
        for (type in 1..10) {
            val notification = post(message("$type"))!!
            if (type <= 2) {
                assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
            } else {
                val layout = app.resources.getIdentifier("notification_type$type", "layout", app.packageName)
                assertTrue(layout in listOfNotNull(notification.contentView, notification.bigContentView).map { it.layoutId })
            }
        }
        // With silent set to "true", nothing new is posted within the polling window, so post
        // returns null.
        assertNull(post(message("1", silent = "true")))
        // The channel must exist after the posts above, and its audio attributes must use
        // notification usage.
        val channel = app.getSystemService(NotificationManager::class.java).getNotificationChannel(NotificationHelper.CHANNEL_ID)
        assertEquals(AudioAttributes.USAGE_NOTIFICATION, channel.audioAttributes.usage)
    }

    @Test
    fun aTapOpensTheMessagesTarget() {
        // redirectData is a JSON string that names an activity class, and the tap intent must
        // target that class.
        val screen = post(message("1", redirectData = """{"clickURL":"","screenActivityName":"${SecondActivity::class.java.name}","fragmentName":""}"""))!!
        assertEquals(SecondActivity::class.java.name, shadowOf(screen.contentIntent).savedIntent.component!!.className)
        // With no redirect data but a clickURL, the tap intent carries the URL as its data.
        val web = post(message("1", clickURL = "https://example.com/sale"))!!
        assertEquals("https://example.com/sale", shadowOf(web.contentIntent).savedIntent.dataString)
        // With neither set, the tap falls back to opening SplashActivity.
        val launcher = post(message("1"))!!
        assertEquals(SplashActivity::class.java.name, shadowOf(launcher.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun aNewTokenIsStored() {
        // The token is expected under the "fcm" key of SPManager as soon as onNewToken returns,
        // with no looper idling in between.
        service.onNewToken("token-1")
        assertEquals("token-1", SPManager.getInstance().getString("fcm"))
    }
}
