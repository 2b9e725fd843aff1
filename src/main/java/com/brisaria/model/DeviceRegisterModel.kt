/*
 * Snapshots device attributes from the DeviceManager singleton at construction and serializes them
 * by reflection into a JSON array string of one-key objects.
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
class DeviceRegisterModel {
    /**
     * Values are read once at construction; later device changes appear only in a newly built
     * instance.
     */
    var device_language: String =DeviceManager.getInstance().deviceLanguage
    var manufacturer: String = DeviceManager.getInstance().deviceManufacturer
    var model: String = DeviceManager.getInstance().deviceModel
    var brand: String = DeviceManager.getInstance().getDeviceBrand()
    var android_os: String = DeviceManager.getInstance().getDeviceAndroidVersion()
    var density: String= DeviceManager.getInstance().getDeviceDensity()
    var ram: String= DeviceManager.getInstance().getDeviceRAM()
    var device_type: String = DeviceManager.getInstance().getDeviceType()
    var is_emulator: String = DeviceManager.getInstance().getDeviceIsEmulator()
    var default_app_store_package: String = DeviceManager.getInstance().getDefaultAppStorePackageName()
    var default_browser_package: String = DeviceManager.getInstance().getDefaultBrowserPackageName()
    var device_screen_inch: String = DeviceManager.getInstance().getDeviceScreenInch()
    fun toMyJson(): String {
        val datajson = JSONArray()
        // Reflection covers every member property, so a property added to this class is serialized
        // without further code.
        DeviceRegisterModel::class.memberProperties.forEach { prop ->
            prop.isAccessible = true
            val value = prop.get(this)
            // Each property becomes its own object, e.g. [{"model":...},{"brand":...}], not one
            // flat object.
            val json = JSONObject().put(prop.name, value)
            datajson.put(json)
        }
        Log.d("DeviceRegisterModel", "toMyJson: "+datajson)
        return datajson.toString()
    }
}
