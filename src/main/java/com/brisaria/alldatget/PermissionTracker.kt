package com.brisaria.alldatget

import com.brisaria.socket.RequestQueue
import com.brisaria.utils.Constant
import org.json.JSONObject

object PermissionTracker {

    /** One answer ("allowed" or "denied") to a request the app made through PermissionRequestFragment. */
    fun trackPermissionResultFromApp(permission: String, status: String) {
        val properties = JSONObject()
            .put(Constant.permissionName, permission)
            .put(Constant.action, status)
        RequestQueue.getInstance().addEvent(Constant.permission, properties, Constant.manual)
    }
}
