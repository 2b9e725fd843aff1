/*
 * Turns FCM data messages into system notifications and stores each new FCM token in SPManager.
 * onMessageReceived maps the data payload into a NotificationModel and drops silent messages. It
 * then builds a NotificationCompat builder through NotificationHelper on the main dispatcher and
 * passes it to showNotification. On Android O and later, showNotification registers a channel with
 * sound, lights and an optional vibration pattern before posting. The model is held in a field, so
 * showNotification must run after a message has set it.
 */
package com.brisaria.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.brisaria.R
import com.brisaria.model.NotificationModel
import com.brisaria.utils.SPManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray

class MyFirebaseMessagingService : FirebaseMessagingService() {
    val TAG = "MyFirebaseMessagingService"
    /**
     * Set in onCreate, or replaced by init; showNotification throws if neither has run.
     */
    lateinit var mNotificationManager: NotificationManager
    /**
     * Written by onMessageReceived and read again in showNotification for the vibration pattern.
     */
    lateinit var notificationModel: NotificationModel
    var context: Context? = null

    override fun onCreate() {
        super.onCreate()
        mNotificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
    }

    /**
     * When called, the given context is also the one passed to NotificationHelper instead of the
     * service.
     */
    public fun init(context: Context) {
        mNotificationManager = context.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        this.context = context
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // A message with an empty data map posts nothing.
        if (message.data.isNotEmpty()) {

            // All FCM data values are strings, so the map goes through JSON to fill
            // NotificationModel; hence silent is compared with the text "true". redirectData
            // arrives as JSON text and is read as the object it holds.
            val json = Gson().toJsonTree(message.data).asJsonObject
            message.data["redirectData"]?.let { json.add("redirectData", JsonParser.parseString(it)) }
            notificationModel = Gson().fromJson(json, NotificationModel::class.java)
            if (notificationModel.silent.equals("true")) {
                return
            }
            CoroutineScope(Dispatchers.Main).launch {
                val mBuilder = NotificationHelper(
                    context ?: this@MyFirebaseMessagingService,
                    notificationModel
                ).getNotificationBuilder()
                showNotification(mBuilder)
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("UserFcm", "onNewToken: $token")
        // The token is stored under the key "fcm".
        SPManager.getInstance().saveString("fcm", token)
    }

    fun showNotification(mBuilder: NotificationCompat.Builder) {
        // Channels exist only from API 26; on older versions the builder is posted without a
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val soundAttributes: AudioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val notificationChannel = NotificationChannel(
                NotificationHelper.CHANNEL_ID,
                "NOTIFICATION",
                NotificationManager.IMPORTANCE_HIGH
            )

            notificationChannel.enableLights(true)
            notificationChannel.lightColor = Color.RED

            // The pattern is JSON array text, e.g. "[0,500,200,500]" becomes a LongArray of four
            // entries. Text that fails to parse is only logged, and the channel keeps no custom
            // vibration.
            if (!notificationModel.vibrationPattern.isNullOrEmpty()) {
                try {
                    var vibrationPatternArray = JSONArray(notificationModel.vibrationPattern)
                    val vibrationPattern = LongArray(vibrationPatternArray.length())
                    for (i in 0 until vibrationPatternArray.length()) {
                        vibrationPattern[i] = vibrationPatternArray.getLong(i)
                    }

                    notificationChannel.enableVibration(true)
                    notificationChannel.vibrationPattern = vibrationPattern
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // The URI is built from the package name and the raw resource id.
            val sound = ("android.resource://"
                    + packageName + "/" + R.raw.not)
            notificationChannel.setSound(Uri.parse(sound), soundAttributes)
            mBuilder.setChannelId(NotificationHelper.CHANNEL_ID)
            // Creating a channel whose id already exists changes only its name and description, so
            // later sound or vibration settings don't reach an existing channel.
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
        // The id is the current millisecond time cut to an Int, so notifications usually get
        // separate ids instead of replacing each other.
        mNotificationManager.notify(System.currentTimeMillis().toInt(), mBuilder.build())

    }
}
