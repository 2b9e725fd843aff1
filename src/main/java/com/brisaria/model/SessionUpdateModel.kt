/*
 * Turns pending language and permission changes stored in SPManager into session-update requests.
 * Each getter returns a one-element JSONArray only when its value is non-empty and its pending
 * flag is set. callToSessionUpdate calls the getters on a background coroutine, queues each result
 * and then clears that flag, so work skipped while disconnected stays pending for a later call.
 */
package com.brisaria.model

import android.util.Log

import com.brisaria.socket.RequestQueue
import com.brisaria.socket.SocketManager
import com.brisaria.utils.SPManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

object SessionUpdateModel {

    /**
     * The pending flag is not touched here; callToSessionUpdate clears it only after the request
     * is queued.
     */
    suspend fun getLanguageJson(): JSONArray? {
        val lang = SPManager.getInstance().getString("last_tracked_language")
        val isPending = SPManager.getInstance().getBoolean("language_pending")

        return if (lang?.isNotEmpty() == true && isPending) {
            val json = JSONObject().put("app_language", lang)
            JSONArray().put(json)
        } else null
    }

    suspend fun getPermissionJson(): JSONArray? {
        val permission = SPManager.getInstance().getString("new_granted_permissions")
        val isPending = SPManager.getInstance().getBoolean("permission_pending")
        Log.d("alldata", "getPermissionJson:permission: $permission")
        // Both conditions must hold, so a stored permission string with its flag already false, or
        // a set flag with an empty string, yields null.
        return if (permission?.isNotEmpty() == true && isPending) {
            // The stored permissions are consumed once they are packed for sending
            SPManager.getInstance().saveString("new_granted_permissions", "")
            val json = JSONObject().put("app_permission", permission)
            Log.d("alldata", "getPermissionJson: $json")
            JSONArray().put(json)
        } else null
    }

    fun callToSessionUpdate() {
        CoroutineScope(Dispatchers.Default).launch {
            // Without a connected socket and a started session, nothing is read or cleared, so
            // both pending values remain for a later call.
            if (SocketManager.getInstance().isConnected && SocketManager.getInstance().getSessionStart()) {

                getLanguageJson()?.let {
                    RequestQueue.getInstance().addSessionUpdateRequest(it)
                    Log.d("alldata", "Session Update → Language $it")
                    SPManager.getInstance().saveBoolean("language_pending", false)
                }

                getPermissionJson()?.let {
                    RequestQueue.getInstance().addSessionUpdateRequest(it)
                    Log.d("alldata", "Session Update → Permission $it")
                    SPManager.getInstance().saveBoolean("permission_pending", false)
                }
            }
        }
    }
}
