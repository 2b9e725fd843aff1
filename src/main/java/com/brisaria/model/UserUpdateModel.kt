/*
 * Builds user-update payloads from install-referrer data and the push token, and queues them
 * through RequestQueue. Each getter returns a one-element JSONArray, or null when there is nothing
 * to send. The referrer and app-list getters also return null once their sended_ flag in SPManager
 * is set. callToUserUpdate runs on a background coroutine and awaits the referrer and then the FCM
 * token, queueing each non-null result.
 */
package com.brisaria.model

import android.util.Log

import com.google.firebase.messaging.FirebaseMessaging
import com.brisaria.socket.RequestQueue
import com.brisaria.utils.DeviceManager
import com.brisaria.utils.SPManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import org.json.JSONArray
import org.json.JSONObject

object UserUpdateModel {

    /**
     * Returns null once sended_applist is set; otherwise wraps the installed-app list under
     * app_list.
     */
    suspend fun getAppListJson(): JSONArray? {
        val hasSent = SPManager.getInstance().getBoolean("sended_applist")

        if (hasSent) return null

        val installedApps = DeviceManager.getInstance().getInstalledApps()
        val json = JSONObject().put("app_list", installedApps)
        return JSONArray().put(json)
    }

    suspend fun getReferrerJson(): JSONArray? {
        val hasSent = SPManager.getInstance().getBoolean("sended_referrer")
        if (hasSent) return null

        val referrer = DeviceManager.getInstance().getReferrerUrl()
        // An empty referrer yields null and saves nothing, so the UTM keys in SPManager are left
        // as they were.
        if (referrer.isNotEmpty()) {
            val query = referrer.split("&")
            var source = "not_found"
            var medium = "not_found"
            var term = "not_found"
            var campaign = "not_found"
            var content = "not_found"
            var anid = "not_found"

            for (pair in query) {
                // Only the text between the first and second '=' becomes the value, and a pair
                // with no '=' gets an empty value, so "anid=x=y" stores "x" and a bare "gclid"
                // still marks the source.
                val (key, value) = pair.split("=").let {
                    it[0] to (it.getOrNull(1) ?: "")
                }

                // Later pairs win: "utm_source=a&utm_medium=b" ends with source b, while
                // "utm_medium=b&utm_source=a" leaves it a; a gclid pair sets the source to
                // googleAds under the same rule.
                when (key) {
                    "utm_source" -> source = value
                    "utm_medium" -> {
                        medium = value
                        source = value
                    }
                    "gclid" -> source = "googleAds"
                    "utm_term" -> term = value
                    "utm_campaign" -> campaign = value
                    "utm_content" -> content = value
                    "anid" -> anid = value
                }
            }

            // Keys that are missing from the referrer are stored as not_found.
            SPManager.getInstance().saveString("utm_source", source)
            SPManager.getInstance().saveString("utm_medium", medium)
            SPManager.getInstance().saveString("utm_term", term)
            SPManager.getInstance().saveString("utm_content", content)
            SPManager.getInstance().saveString("utm_campaign", campaign)
            SPManager.getInstance().saveString("anid", anid)

            val referrerArray = JSONArray().apply {
                put(JSONObject().put("utm_source", source))
                put(JSONObject().put("utm_medium", medium))
                put(JSONObject().put("utm_term", term))
                put(JSONObject().put("utm_content", content))
                put(JSONObject().put("utm_campaign", campaign))
                put(JSONObject().put("anid", anid))
            }

            val json = JSONObject().put("referrer", referrerArray)
            return JSONArray().put(json)
        }

        return null
    }

    suspend fun getFcmJson(): JSONArray? {
        // Suspends until the Firebase token task completes. On success it saves the token under
        // fcm and resumes with a one-element array; on failure it logs the error and resumes with
        // null.
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val token = task.result
                    SPManager.getInstance().saveString("fcm", token!!)
                    Log.d("UserFcm", "Fetched new FCM token")

                    val jsonArray = JSONArray().put(JSONObject().put("fcm", token))
                    continuation.resume(jsonArray, null)
                } else {
                    Log.e("UserFcm", "Failed to fetch FCM token", task.exception)
                    continuation.resume(null, null)
                }
            }
        }
    }

    fun callToUserUpdate() {
        CoroutineScope(Dispatchers.Default).launch {

            // The referrer is awaited before the FCM token, and these requests are queued without
            // the socket check used for session updates.
            getReferrerJson()?.let {
                RequestQueue.getInstance().addUserUpdateRequest(it)
            }

            getFcmJson()?.let {
                RequestQueue.getInstance().addUserUpdateRequest(it)
            }

        }
    }
}
