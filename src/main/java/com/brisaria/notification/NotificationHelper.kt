/*
 * Turns a NotificationModel into a NotificationCompat.Builder chosen by its notificationType.
 * getNotificationBuilder is the entry point; it maps "1" to "10" onto the getTypeN methods and
 * runs them on the main dispatcher. Every typed builder starts from getCommonNotification, which
 * sets the icon, auto-cancel, an optional vibration pattern, the click PendingIntent and the
 * sound. Types 1 and 2 add text and images, suspending while each image loads. Types 3 to 10 pass
 * the common builder to the bind of the matching RemoteN class. The redirect fields are read from
 * the model once, when the helper is constructed.
 */
package com.brisaria.notification

import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.brisaria.R
import com.brisaria.model.NotificationModel
import com.brisaria.utils.utils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

import org.json.JSONArray

import kotlin.coroutines.resume

class NotificationHelper(
    val context: Context,
    val notificationModel: NotificationModel
) {
    val TAG = "NotificationHelper"

    /**
     * redirectData takes priority over the URL. A model with redirectData gives "1" even if
     * clickURL contains "http". Without redirectData, a clickURL containing "http" gives "0", and
     * anything else, including an empty URL, gives "2".
     */
    var redirectStatus = if (notificationModel.redirectData != null) "1" else if (notificationModel.clickURL.contains("http")) "0" else "2"
    var clickURL = notificationModel.clickURL
    /**
     * Both fall back to "" rather than null, so the screen branch never passes null as the
     * fragment argument to getPendingIntent.
     */
    var screenActivityName = notificationModel.redirectData?.screenActivityName ?: ""
    var fragmentName = notificationModel.redirectData?.fragmentName ?: ""


    companion object {
        val CHANNEL_ID = "CHANNEL_ID"
        lateinit var fragmentName: String
    }

    fun getCommonNotification(): NotificationCompat.Builder {

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)

        builder.setSmallIcon(R.drawable.ic_sdk_notification)

        builder.setAutoCancel(true)


        // The pattern is a JSON array of numbers; for example "[0,200,100,200]" becomes a
        // LongArray of four values. Malformed JSON or a non-numeric entry is caught and only
        // leaves the vibration unset, so the rest of the builder is still configured.
        if (notificationModel.vibrationPattern.isNotEmpty()) {
            try {
                val jsonArray = JSONArray(notificationModel.vibrationPattern)
                val vibrationPatternArray = LongArray(jsonArray.length())
                for (j in 0 until jsonArray.length()) {
                    vibrationPatternArray[j] = jsonArray.getLong(j)
                }
                builder.setVibrate(vibrationPatternArray)


            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }


        // In status "0" the URL already contains "http", so the web intent can be built. In status
        // "1" getPendingIntent may return null, and the notification then has no click action.
        // Status "2" falls back to the app's launch activity.
        if (redirectStatus == "0") {
            if (clickURL.isNotEmpty()) {
                val intent = getPendingIntent(clickURL)
                builder.setContentIntent(intent)
            }
        } else if (redirectStatus == "1") {

            builder.setContentIntent(
                getPendingIntent(
                    context,
                    screenActivityName,
                    fragmentName
                )
            )

        } else {
            builder.setContentIntent(getLauncherPendingIntent(context))

        }

        val soundUri =
            Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.packageName + "/" + R.raw.not)
        builder.setSound(soundUri)

        return builder

    }


    /**
     * Title and text are set only when non-empty. The large icon is awaited before returning, and
     * a null bitmap is simply skipped.
     */
    suspend fun getType1(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val normalBuilder = getCommonNotification()

        if (notificationModel.title.isNotEmpty()) {
            normalBuilder.setContentTitle(notificationModel.title)

        }

        if (notificationModel.description.isNotEmpty()) {
            normalBuilder.setContentText(notificationModel.description)

        }

        if (notificationModel.largeIconURL.isNotEmpty()) {
            val largeIcon = loadImageAsync(notificationModel.largeIconURL)
            if (largeIcon != null) {
                normalBuilder.setLargeIcon(largeIcon)
            }
        }
        return@withContext normalBuilder
    }

    /**
     * Bridges the callback-based image loader into a suspend call and resumes with whatever bitmap
     * the callback passes, including null. The callback must fire exactly once: if it never fires,
     * the caller stays suspended until cancelled, and a second resume throws.
     */
    suspend fun loadImageAsync(url: String): Bitmap? = suspendCancellableCoroutine { cont ->
        utils.loadImageIntoBitmap(context, url) { bitmap ->
            cont.resume(bitmap)
        }
    }


    /**
     * Reuses getType1 for title, text and large icon, then adds the big-picture style. If the
     * picture fails to load, the result looks the same as type 1.
     */
    suspend fun getType2(): NotificationCompat.Builder = withContext(Dispatchers.Main) {

        val normalBuilder = getType1()

        if (notificationModel.bigPictureURL.isNotEmpty()) {

            val bpPicture =
                loadImageAsync(notificationModel.bigPictureURL)


            if (bpPicture != null) {
                val bpStyle = NotificationCompat.BigPictureStyle()
                bpStyle.bigPicture(bpPicture).build()
                normalBuilder.setStyle(bpStyle)
            }
        }

        return@withContext normalBuilder

    }

    /**
     * Types 3 through 10 follow the same pattern: the common builder is completed by the bind of
     * the RemoteN class with the same number.
     */
    suspend fun getType3(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()

        return@withContext Remote3(context, notificationModel).bind(notificationBuilder)


    }

    suspend fun getType4(): NotificationCompat.Builder = withContext(Dispatchers.Main) {

        val notificationBuilder = getCommonNotification()
        return@withContext Remote4(context, notificationModel).bind(notificationBuilder)
    }

    suspend fun getType5(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()
        return@withContext Remote5(context, notificationModel).bind(notificationBuilder)
    }

    suspend fun getType6(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()
        return@withContext Remote6(context, notificationModel).bind(notificationBuilder)
    }

    suspend fun getType7(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()
        return@withContext Remote7(context, notificationModel).bind(notificationBuilder)
    }

    suspend fun getType8(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()
        return@withContext Remote8(context, notificationModel).bind(notificationBuilder)
    }


    suspend fun getType9(): NotificationCompat.Builder = withContext(Dispatchers.Main) {
        val notificationBuilder = getCommonNotification()
        return@withContext Remote9(context, notificationModel).bind(notificationBuilder)
    }


    suspend fun getType10(): NotificationCompat.Builder = withContext(Dispatchers.Main) {

        val notificationBuilder = getCommonNotification()
        return@withContext Remote10(context, notificationModel).bind(notificationBuilder)
    }

    /**
     * Only a URL containing "http" yields an intent. For any other input the final !! throws a
     * NullPointerException, so callers must check first, as the status "0" branch does. On API 31
     * and above the intent is only immutable; below that it is also one-shot.
     */
    fun getPendingIntent(
        url: String
    ): PendingIntent {
        var pendingIntent: PendingIntent? = null
        // Open a web browser with the specified URL
        if (url.isNotEmpty() && url.contains("http")) {
            val webIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            pendingIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.getActivity(
                    context, 0, webIntent,
                    PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                PendingIntent.getActivity(
                    context,
                    0,
                    webIntent,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_ONE_SHOT
                )
            }
        }
        return pendingIntent!!
    }

    /**
     * FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras
     * instead of keeping older ones.
     */
    fun getLauncherPendingIntent(context: Context): PendingIntent? {

        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?.apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP
                )
            }

        // Create a PendingIntent to be triggered when the notification is clicked
        val pendingIntent = PendingIntent.getActivity(
            context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        return pendingIntent
    }


    /**
     * Returns null when the class cannot be loaded or creating the PendingIntent throws, because
     * every exception is caught and logged. A null fragmentIntent makes the !! throw, which the
     * same catch turns into null.
     */
    fun getPendingIntent(
        context: Context,
        className: String,
        fragmentIntent: String? = null
    ): PendingIntent? {
        try {
            val clazz = Class.forName(className)

            // An empty fragment name opens the named activity directly.
            if (className.isNotEmpty() && fragmentIntent!!.isEmpty()) {
                val activityIntent = Intent(context, clazz).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                }
                return PendingIntent.getActivity(
                    context,
                    0,
                    activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else if (className.isNotEmpty() && fragmentIntent!!.isNotEmpty()) {

                val hostIntent = Intent(context, clazz).apply {
                    flags = (Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // Deep link URI naming the fragment to open
                    data = Uri.parse("myapp://open/$fragmentIntent")
                }
                return PendingIntent.getActivity(
                    context,
                    0,
                    hostIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                Log.e("TAG", "$className is neither an Activity nor a Fragment")
            }
        } catch (e: Exception) {
            Log.e("TAG", "Error creating PendingIntent: ${e.message}")
        }
        return null
    }


    /**
     * Any type outside "1" to "10" gets a bare builder that skips getCommonNotification. It has no
     * click intent, vibration or custom sound, and its title and text are set even when empty.
     */
    suspend fun getNotificationBuilder(): NotificationCompat.Builder =
        withContext(Dispatchers.Main) {

            return@withContext when (notificationModel.notificationType) {
                "1" -> getType1()
                "2" -> getType2()
                "3" -> getType3()
                "4" -> getType4()
                "5" -> getType5()
                "6" -> getType6()
                "7" -> getType7()
                "8" -> getType8()
                "9" -> getType9()
                "10" -> getType10()
                else -> return@withContext NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(notificationModel.title)
                    .setContentText(notificationModel.description)
                    .setSmallIcon(R.drawable.ic_sdk_notification)
                    .setAutoCancel(true)
            }


        }
}
