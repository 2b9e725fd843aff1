/*
 * Gathers device and app facts for the SDK, each read fresh from Android at call time and mostly
 * returned as text, such as "true"/"false" or a number. initialize must run first: it sets the
 * lateinit application that nearly every getter reads, and reading it earlier throws. initialize
 * also saves a device id once and asks the Play install referrer service for the referrer in the
 * background; the callback stores it in SPManager, and getReferrerUrl reads it back from there, so
 * it has nothing before that callback has run.
 */
package com.brisaria.utils

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.pm.PackageInfoCompat
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.brisaria.event.getGrantedPermissions
import com.brisaria.event.getNewGrantedPermissions
import org.json.JSONArray
import java.util.Locale
import java.util.UUID
import kotlin.math.sqrt

/**
 * What the SDK reports about the device and the app, read from Android when asked.
 */
class DeviceManager {
    /**
     * lateinit: any getter that touches it before initialize throws
     * UninitializedPropertyAccessException.
     */
    lateinit var application: Application

    /**
     * Getters, not stored values, so a locale change shows on the next read.
     */
    val deviceLanguage: String get() = Locale.getDefault().language
    val deviceManufacturer: String get() = Build.MANUFACTURER
    val deviceModel: String get() = Build.MODEL

    /** The permissions granted since the last look, as {"newGrantedPermissions": [...]}. */
    val permissionData: String get() = getNewGrantedPermissions(application)

    companion object {
        @Volatile
        private var instance: DeviceManager? = null

        fun getInstance(): DeviceManager {
            return instance ?: synchronized(this) {
                instance ?: DeviceManager().also { instance = it }
            }
        }
    }

    fun initialize(application: Application) {
        this.application = application
        // Only an empty stored id is replaced, so once saved the same id lasts across launches.
        if (SPManager.getInstance().getString(Constant.DEVICE_ID).isEmpty()) {
            SPManager.getInstance().saveString(Constant.DEVICE_ID, UUID.randomUUID().toString())
        }
        // The Play Store reports the referrer once it is connected; without it nothing is stored.
        val client = InstallReferrerClient.newBuilder(application).build()
        // startConnection returns at once; the listener is called later, after initialize has
        // returned.
        client.startConnection(object : InstallReferrerStateListener {
            override fun onInstallReferrerSetupFinished(responseCode: Int) {
                if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
                    SPManager.getInstance().saveString(Constant.referrer, client.installReferrer.installReferrer)
                } else {
                    Log.d("DeviceManager", "install referrer unavailable: $responseCode")
                }
                // Closed in both branches: the referrer is read once per initialize.
                client.endConnection()
            }

            // A disconnect is ignored and the connection is not retried.
            override fun onInstallReferrerServiceDisconnected() {}
        })
    }

    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceAndroidVersion(): String = Build.VERSION.RELEASE

    fun getDeviceDensity(): String = application.resources.displayMetrics.densityDpi.toString()

    /**
     * totalMem is in bytes, returned as its decimal text.
     */
    fun getDeviceRAM(): String {
        val memory = ActivityManager.MemoryInfo()
        (application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memory)
        return memory.totalMem.toString()
    }

    fun getDeviceType(): String {
        // The size bits rise from small to xlarge, so large and xlarge count as tablet; for
        // example, normal (2) gives mobile and xlarge (4) gives tablet, as does an undefined size
        // of 0 give mobile.
        val size = application.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
        return if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) Constant.tablet else Constant.mobile
    }

    /**
     * Any one of these build markers is enough to report "true".
     */
    fun getDeviceIsEmulator(): String = (Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.contains("emulator") || Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") || Build.HARDWARE in setOf("goldfish", "ranchu")).toString()

    /**
     * The package of the app that would open this store link, or Constant.not_found when nothing
     * handles it.
     */
    fun getDefaultAppStorePackageName(): String = handlerOf("market://details?id=${application.packageName}")

    fun getDefaultBrowserPackageName(): String = handlerOf("http://")

    /**
     * MATCH_DEFAULT_ONLY limits the match to activities that take implicit view intents.
     */
    private fun handlerOf(link: String): String = application.packageManager
        .resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), PackageManager.MATCH_DEFAULT_ONLY)
        ?.activityInfo?.packageName ?: Constant.not_found

    /**
     * Pixels over dots per inch give each side in inches, then the diagonal follows; for example,
     * 1080/420 ≈ 2.57 and 2340/420 ≈ 5.57 give sqrt(6.61 + 31.04) ≈ 6.14, returned as "6.1".
     */
    fun getDeviceScreenInch(): String {
        val metrics = application.resources.displayMetrics
        val width = metrics.widthPixels / metrics.xdpi
        val height = metrics.heightPixels / metrics.ydpi
        // Locale.ENGLISH keeps the decimal point a dot whatever the device language.
        return String.format(Locale.ENGLISH, "%.1f", sqrt(width * width + height * height))
    }

    /**
     * PackageInfoCompat returns the full long version code on every API level.
     */
    fun getAppVersionCode(): String =
        PackageInfoCompat.getLongVersionCode(application.packageManager.getPackageInfo(application.packageName, 0)).toString()

    /**
     * versionName can be null, which is returned as an empty string.
     */
    fun getAppVersionName(): String =
        application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: ""

    fun getSimName(): String =
        (application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).simOperatorName ?: ""

    fun getDeviceScreenMode(): String {
        val night = application.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // Only an explicit night mode gives dark; an undefined mode gives light.
        return if (night == Configuration.UI_MODE_NIGHT_YES) Constant.dark else Constant.light
    }

    /** key is Constant.is_wifi_on, is_data_on or is_vpn_on. */
    fun getDeviceNetworkType(key: String): String {
        val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network every key answers "false".
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "false"
        // Any key other than the wifi and data ones checks for VPN.
        val transport = when (key) {
            Constant.is_wifi_on -> NetworkCapabilities.TRANSPORT_WIFI
            Constant.is_data_on -> NetworkCapabilities.TRANSPORT_CELLULAR
            else -> NetworkCapabilities.TRANSPORT_VPN
        }
        return capabilities.hasTransport(transport).toString()
    }

    fun isProxyConnected(): String =
        ((application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).defaultProxy != null).toString()

    /**
     * A missing setting reads as 0, so "false".
     */
    fun isUsbDebuggingOn(): String =
        (Settings.Global.getInt(application.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1).toString()

    /** The app's own language where it set one, else the one its resources use. */
    fun getAppLanguage(): String =
        AppCompatDelegate.getApplicationLocales()[0]?.language ?: application.resources.configuration.locales[0].language

    /**
     * Every permission granted now, unlike permissionData, which has only the new ones.
     */
    fun getPermissionDataAll(): JSONArray = JSONArray(getGrantedPermissions(application))

    /** The package names of the launchable apps. */
    fun getInstalledApps(): JSONArray = JSONArray(
        application.packageManager.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.packageName }.distinct()
    )

    fun getReferrerUrl(): String = SPManager.getInstance().getString(Constant.referrer)
}
