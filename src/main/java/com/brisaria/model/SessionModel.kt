/*
 * Captures a snapshot of device and app state from DeviceManager when constructed, and serializes
 * it to a JSON array string. Network, proxy and developer-option flags are private, with
 * function-style getters and setters, so callers can replace captured values before calling
 * toJson. toJson reads every member property by reflection, private ones included, and logs the
 * result before returning it.
 */
package com.brisaria.model

import android.util.Log
import androidx.annotation.Keep
import com.brisaria.utils.DeviceManager
import org.json.JSONArray
import org.json.JSONObject
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

@Keep
class SessionModel {
    var app_version_code = DeviceManager.getInstance().getAppVersionCode()
    var app_version_name = DeviceManager.getInstance().getAppVersionName()


    var device_sim_name = DeviceManager.getInstance().getSimName()


    var device_screen_mode = DeviceManager.getInstance().getDeviceScreenMode()

    /**
     * Keyed lookup, and the same call with other keys supplies the data and VPN flags.
     */
    private var is_wifi_on = DeviceManager.getInstance().getDeviceNetworkType("is_wifi_on")
    fun is_wifi_on(): String {
        return is_wifi_on
    }

    fun set_wifi_on(is_wifi_on: String){
        this.is_wifi_on = is_wifi_on
    }

    private var is_data_on = DeviceManager.getInstance().getDeviceNetworkType("is_data_on")
    fun is_data_on(): String {
        return is_data_on
    }

    fun set_data_on(is_data_on: String){
        this.is_data_on = is_data_on
    }

    private var is_vpn_on = DeviceManager.getInstance().getDeviceNetworkType("is_vpn_on")
    fun is_vpn_on(): String {
        return is_vpn_on
    }

    fun set_vpn_on(is_vpn_on: String){
        this.is_vpn_on = is_vpn_on
    }

    private var is_proxy_on = DeviceManager.getInstance().isProxyConnected()
    fun is_proxy_on(): String {
        return is_proxy_on
    }

    fun set_proxy_on(is_proxy_on: String){
        this.is_proxy_on = is_proxy_on
    }

    private var is_developer_option_on = DeviceManager.getInstance().isUsbDebuggingOn()
    fun is_developer_option_on(): String {
        return is_developer_option_on
    }

    fun set_developer_option_on(is_developer_option_on: String) {
        this.is_developer_option_on = is_developer_option_on
    }

    var app_language = DeviceManager.getInstance().getAppLanguage()

    var app_permission = DeviceManager.getInstance().getPermissionDataAll()

    // Puts every non-null, non-empty property into a JSON array of single-entry objects
    fun toJson(): String {
        val jsonObject = JSONArray()
        SessionModel::class.memberProperties.forEach {
            // Needed so the private flag properties can be read, since otherwise get on them fails
            // with an access error.
            it.isAccessible = true
            if (it.get(this) != null) {
                // Only strings are checked for emptiness: "" is skipped, while "true" for
                // is_wifi_on adds {"is_wifi_on":"true"}, and non-string values are added whenever
                // they are non-null.
                if (it.get(this) !is String || "${it.get(this)}".isNotEmpty()){
                    jsonObject.put(JSONObject().put(it.name, it.get(this)))
                }
            }
        }
        Log.d("SessionModel", "toJson: $jsonObject")
        return jsonObject.toString()
    }
}
