/*
 * Collects the string literals the analytics code shares, so the code that writes an event,
 * preference or parameter and the code that reads it use identical text. Const vals are inlined at
 * each use site, so only their values matter at runtime. Several names differ from their values,
 * and DrawerAction and action resolve to the same string.
 */
package com.brisaria.utils

object Constant {

    const val not_found = "not_found"

    // Device type
    const val tablet = "tablet"
    const val mobile = "mobile"

    // Theme
    const val dark = "dark"
    const val light = "light"
    const val auto = "auto"
    const val manual = "manual"
    const val custom = "custom"

    const val is_wifi_on = "is_wifi_on"
    const val is_data_on = "is_data_on"
    const val is_vpn_on = "is_vpn_on"

    const val app_list = "app_list"

    const val sended_applist = "sended_applist"
    const val sended_referrer = "sended_referrer"

    const val fcm = "fcm"

    /**
     * The stored text is last_tracked_language, not the constant's name; changing it changes the
     * key for every reader and writer using this constant.
     */
    const val language_update = "last_tracked_language"

    /**
     * Value is new_granted_permissions, unlike the constant name, so search by value when tracing
     * stored data.
     */
    const val app_permission = "new_granted_permissions"

    const val adsCompany = "adCompany"
    const val adsType = "adFormat"

    const val finish = "finish"
    const val action = "action"
    const val uniqId = "uniqId"
    const val subUniqId = "subUniqId"

    const val errorCode = "errorCode"
    const val errorMessage = "errorMessage"



    /**
     * Value is adUnitId although the constant is called placementId; payloads built with it carry
     * adUnitId.
     */
    const val placementId = "adUnitId"

    // Ad revenue-specific
    const val microValue = "microValue"         // Raw revenue in micros
    const val precisionType = "precisionType"
    const val currencyCode = "currencyCode"

    const val AdsInfo = "adsInfo"
    const val AdsBlockInfo = "adsBlockInfo"



    const val ORG = "organization"
    const val DEVICE_ID = "DEVICE_ID"

    const val KEY = "KEY"

    //🪄 Back press tracking🪄
    const val BackEvent = "backScreen"
    const val BackGroundCounter = "appBackground"

    const val splashTime = "splashTime"
    const val time = "time"
    const val ScreenInfo = "screenInfo"
    const val fragmentInfo = "fragmentInfo"

    // 🪄Foreground tracking🪄
    const val foregroundEvent = "appForeground"

    // 🪄Screen tracking🪄
    const val screenTitle = "screenName"
    const val fragmentIndex = "fragmentIndex"

    const val screenClass = "screenClass"
    const val screenFragment = "fragmentClass"

    const val permission = "permission"

    const val permissionName = "permissionName"


    // 🪄Screen language tracking🪄
    const val screenAppLanguage = "language"

    const val languageName = "languageName"
    const val languageCode = "languageCode"

    // 🪄Drawer tracking🪄
    const val DrawerEvent = "drawer"
    /**
     * Same text as action above, so if both are put into one map the later entry overwrites the
     * earlier.
     */
    const val DrawerAction = "action"

    // 🪄Dialog tracking🪄
    const val DialogEvent = "dialog"
    const val dialogName = "dialogName"

    // 🪄Tab tracking🪄
    const val TabEvent = "tabInfo"
    const val tabName = "tabName"
    const val tabIndex = "tabIndex"


    // 🪄Identification🪄
    const val TabTracker = "TabTracker"
    const val DialogTracker = "DialogTracker"
    const val FragmentTrack = "FragmentTrack"
    const val ActivityTrack = "ActivityTrack"
    const val DrawerTracker = "DrawerTracker"
    const val ComposeTrack = "ComposeTrack"


    /**
     * Paired previous and current keys describe one screen transition, at activity level and at
     * fragment level.
     */
    const val PreviousScreenClass = "previousScreenClass"
    const val CurrentScreenClass = "currentScreenClass"
    const val previousScreenFragment = "previousScreenFragment"
    const val currentScreenFragment = "currentScreenFragment"

    //🪄 referrer tracking🪄
    const val referrer = "referrer"
    /**
     * Spelled as the standard UTM campaign parameter names, so they match those keys exactly, case
     * included.
     */
    const val utm_source = "utm_source"
    const val utm_medium = "utm_medium"
    const val utm_term = "utm_term"
    const val utm_content = "utm_content"
    const val utm_campaign = "utm_campaign"
    const val anid = "anid"

    /**
     * Fully qualified ad SDK activity class names; isContainAdsActivity in utils tests caller
     * names as substrings of these, so they must stay exact.
     */
    const val admob_activity = "com.google.android.gms.ads.AdActivity"
    const val fb_activity = "com.facebook.ads.AudienceNetworkActivity"
    const val lovin_activity = "com.applovin.adview.AppLovinFullscreenThemedActivity"

}
