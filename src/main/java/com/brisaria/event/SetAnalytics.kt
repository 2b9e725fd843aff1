/*
 * Turns app analytics calls into events queued on RequestQueue, through a single shared
 * SetAnalytics instance. Most events have a set… entry that passes mode "manual" and an autoSet…
 * entry that passes "auto". Splash, permission and background events are built here as
 * JSONObjects. Activity, fragment, drawer, tab, back and dialog events are handed to their tracker
 * singletons with the same mode string. The manual background, activity, fragment and tab calls
 * first update the AllScreenTracker flags.
 */
package com.brisaria.event

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import com.brisaria.LanguageManager
import com.brisaria.alldatget.ActivityTrack
import com.brisaria.alldatget.AllScreenTracker
import com.brisaria.alldatget.BackTrack
import com.brisaria.alldatget.DialogTrack
import com.brisaria.alldatget.DrawerTracker
import com.brisaria.alldatget.FragmentTrack
import com.brisaria.alldatget.TabTracker
import com.brisaria.socket.RequestQueue
import com.brisaria.socket.SocketManager
import com.brisaria.utils.DeviceManager
import com.brisaria.utils.utils
import org.json.JSONArray
import org.json.JSONObject

class SetAnalytics {

    val TAG = "SetAnalytics"

    companion object {
        @Volatile
        private var instance: SetAnalytics? = null

        @JvmStatic
        fun getInstance(): SetAnalytics {
            // The first check avoids locking once the instance exists. The second check, inside
            // the lock, keeps two racing threads from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: SetAnalytics().also { instance = it }
            }
        }
    }

    /**
     * Manual and auto hand the time to different converters, so callers must pass it in the unit
     * each converter expects.
     */
    fun setSplashTimeEvent(time: Long) {
        sendSplashTimeEventInternal(time,"manual")
    }

    fun autoSetSplashTimeEvent(time: Long) {
        sendSplashTimeEventInternal(time, "auto")
    }

    fun sendSplashTimeEventInternal(time: Long, mode: String) {
            val eventProperties = JSONObject().apply {

                // Any mode other than exactly "auto" takes the millisecond formatter. In both
                // branches every dot becomes a colon.
                if (mode.equals("auto")) {
                    put("time",
                        utils.convertSecondsToMM_SS(time).replace(".",":")
                    )
                } else {
                    put(
                        "time",
                        utils.formatMsToMMSS(time).replace(".",":")
                    )
                }

            }
            RequestQueue.getInstance().addEvent("splashTime", eventProperties, mode)
    }

    fun sendPermission() {
        val permissionJsonString = DeviceManager.getInstance().permissionData
        // A string that does not parse is logged and no event is sent.
        val permissionJson: JSONObject = try {
            JSONObject(permissionJsonString)
        } catch (e: Exception) {
            Log.e(TAG, "Invalid JSON from getPermissionData(): $permissionJsonString", e)
            return
        }

        val newPermissions = permissionJson.optJSONArray("newGrantedPermissions")
        // A missing or empty "newGrantedPermissions" array sends no event.
        if (newPermissions == null || newPermissions.length() == 0) {
            Log.d(TAG, "sendPermission skipped: No new permissions.")
            return
        }
        Log.d("cleaned", "sendPermission: ${newPermissions}")
        // Copies only entries whose string form is non-empty, so an array of empty strings ends
        // with nothing to send.
        val permissionArray = JSONArray()
        for (i in 0 until newPermissions.length()) {
            val perm = newPermissions.optString(i)
            if (!perm.isNullOrEmpty()) permissionArray.put(perm)
        }

      // If every entry was dropped as empty, no event is queued.
      if(permissionArray.length()>0){
          val permissionArrayData = listOf(permissionArray)

          // The list wrapper makes toString produce nested JSON, for example
          // [["a.CAMERA","b.SMS"]].
          val rawString = permissionArrayData.toString()

          Log.d(TAG, "sendPermission: rawString: $rawString")

          // Stripping every bracket and quote, then splitting on commas, turns that example into
          // the list [a.CAMERA, b.SMS]. A name that contains a comma would come out as two
          // entries.
          val cleaned = rawString.replace(Regex("[\\[\\]\"]"), "")
              .split(",")
              .map { it.trim() }

          Log.d("cleaned", "sendPermission: $cleaned")

          val eventProperties = JSONObject().apply {
              put("permissionName", JSONArray(cleaned))
          }

          // Permission events are always queued with mode "auto", whichever caller triggers them.
          RequestQueue.getInstance().addEvent("permission", eventProperties, "auto")

          Log.d(TAG, "sendPermission: $eventProperties")
      }

    }

     /**
      * The selection is recorded before the language event is sent, so the event carries the new
      * choice.
      */
     fun setAppLanguage(activity: Activity, languageCode: String) {
         LanguageManager.onUserSelectedLanguage(activity, languageCode)
         LanguageManager.sendAppLanguageInternal("manual")
    }

     fun autoSetAppLanguage() {
         LanguageManager.sendAppLanguageInternal("auto")

    }
    fun sendBackGroundCounter(screenClass: String?) {
            val eventProperties = JSONObject().apply {
                // A null or empty class omits the key. Otherwise dots become hyphens, so
                // "com.app.Main" is sent as "com-app-Main".
                if (!screenClass.isNullOrEmpty()) {
                    put("screenClass", screenClass.replace(".", "-"))
                }
            }
            // Unlike the other events, the mode here comes from SocketManager's eventType rather
            // than a fixed string.
            RequestQueue.getInstance().addEvent("appBackground",eventProperties,SocketManager.getInstance().eventType.toString())

    }


    fun setBackGroundEvent(screenName: String, screenClass: Activity, fragmentClass: Fragment?) {
        Log.d(TAG, "setBackGroundEvent:isManualAppBackground: ${AllScreenTracker.isManualAppBackground}")
        Log.d(TAG, "setBackGroundEvent:screenName: $screenName screenClass: $screenClass fragmentClass: $fragmentClass")
        // The flags are set only while isManualAppBackground is false. The event is still sent on
        // every call.
        if (!AllScreenTracker.isManualAppBackground) {
            Log.d(TAG, "setBackGroundEvent: inside")

            AllScreenTracker.isAppInBackground = true
            AllScreenTracker.isManualAppBackground = true
        }
        // The drawer, tab and dialog values are null here, and the filter below leaves them out of
        // the event.
        sendSetBackGroundEventInternal(screenName, screenClass, fragmentClass,null,null,null ,"manual")
    }

    fun autoSetBackGroundEvent(screenName: String, screenClass: Activity, fragmentClass: Fragment?, drawerAction: String,tabName: String, dialogAction: String) {

        sendSetBackGroundEventInternal(screenName, screenClass, fragmentClass,drawerAction,tabName,dialogAction, "auto")
    }


    fun sendSetBackGroundEventInternal(
        screenName: String,
        screenClass: Activity,
        fragmentClass: Fragment?,
        drawerAction: String?,
        tabName: String?,
        dialogAction: String?,
        mode: String
    ) {
        // With org.json, putting a null value removes the key, so absent optional fields never
        // appear.
        val eventProperties = JSONObject().apply {
            Log.d("screenInfoName", "setBackGroundEvent: ")
            Log.d(TAG, "setBackGroundEvent:123: ${AllScreenTracker.isManualAppBackground}")
            put("screenName", screenName)
            put("action", drawerAction)
            put("tabName", tabName)
            put("dialog", dialogAction)
            // Only the runtime class names of the activity and fragment are sent, not the
            // instances.
            put("screenClass", screenClass::class.java.name)
            if (fragmentClass != null) {
                put("fragmentClass", fragmentClass::class.java.name)
            }
        }

        val filteredList = buildList {
            eventProperties.keys().forEach { key ->
                val value = eventProperties.optString(key)
                // Blank values and the literal "0" are dropped. For example, a tabName of "0"
                // leaves no tabName key.
                if (!(value.isNullOrBlank() || value == "0")) {
                    add(key to value)
                }
            }
        }

        // The object is rebuilt from the filtered pairs, so every value sent is a string.
        val eventPropertiesList = JSONObject().apply {
            filteredList.forEach { (key, value) ->
                put(key, value)
            }
        }
        Log.d(TAG, "sendSetBackGroundEventInternal: $eventPropertiesList",)
        RequestQueue.getInstance().addEvent("appBackground", eventPropertiesList, mode)
    }

    fun setActivityEvent(screenName: String, screenClass: Activity) {
        Log.d(TAG, "setActivityEvent: ${AllScreenTracker.isManualAppForeground}")
        // A pending manual-foreground flag is consumed here. It marks the app as foreground and is
        // cleared, so only the first manual screen event after it changes the flags.
        if(AllScreenTracker.isManualAppForeground){
            AllScreenTracker.isAppInForeground = true
            AllScreenTracker.isManualAppForeground = false
        }
        ActivityTrack.getInstance().sendActivityEventInternal(screenName, screenClass, "manual")
    }

    fun autoSetActivityEvent(screenName: String, screenClass: Activity) {
        ActivityTrack.getInstance().sendActivityEventInternal(screenName, screenClass, "auto")

    }

    fun setFragmentEvent(screenName: String, screenClass: Activity, fragmentClass: Fragment, fragmentIndex: Int) {
        // This follows the same one-shot foreground rule as setActivityEvent.
        if(AllScreenTracker.isManualAppForeground){
            AllScreenTracker.isAppInForeground = true
            AllScreenTracker.isManualAppForeground = false
        }
        FragmentTrack.getInstance().sendFragmentEventInternal(screenName, screenClass, fragmentClass, fragmentIndex,"manual")
    }

    fun autoSetFragmentEvent(screenName: String, screenClass: Activity, fragmentClass: Fragment, fragmentIndex: Int) {

        FragmentTrack.getInstance().sendFragmentEventInternal(screenName, screenClass, fragmentClass, fragmentIndex,"auto")
    }

    fun setDrawerEvent(screenClass: Activity, action: String) {
        DrawerTracker.getInstance().sendDrawerEventInternal(screenClass, action, "manual")
    }

    fun autoSetDrawerEvent(screenClass: Activity, action: String) {
        DrawerTracker.getInstance().sendDrawerEventInternal(screenClass, action, "auto")

    }

    fun setTabEvent(tabName: String, tabIndex: Int, screenClass: Activity, fragmentClass: Fragment?)
    {
        // This follows the same one-shot foreground rule before the tab event is sent.
        if(AllScreenTracker.isManualAppForeground){
            AllScreenTracker.isAppInForeground = true
            AllScreenTracker.isManualAppForeground = false
        }
        Log.d(TAG, "setTabEvent: manual")
        TabTracker.getInstance().sendTabEventInternal(tabName, tabIndex, screenClass, fragmentClass, "manual")
    }

    fun autoSetTabEvent(tabName: String, tabIndex: Int, screenClass: Activity, fragmentClass: Fragment?) {
        Log.d(TAG, "autoSetTabEvent: auto")
        TabTracker.getInstance().sendTabEventInternal(tabName, tabIndex, screenClass, fragmentClass, "auto")
    }


    /**
     * currentScreenClass is a Class rather than an Activity instance. That is why it travels in
     * the separate manual slot.
     */
    fun setBackEvent(screenName: String, currentScreenClass: Class<out Activity>, previousScreenClass: Activity) {
        // The manual call has no current instance, so the current class is passed as
        // currentScreenClassManual and the previous activity as previousScreenClass.
        BackTrack.getInstance().sendBackEventInternal(
            screenName = screenName,
            mode = "manual",
            currentScreenClass = null,
            previousScreenClass = previousScreenClass,
            currentScreenFragment = null,
            tabName = null,
            tracker = null,
            currentScreenClassManual = currentScreenClass
        )
    }

    /**
     * The auto path has live instances, the tab name and the tracker string, and leaves the manual
     * class slot null.
     */
    fun autoSetBackEvent(
        screenName: String, currentScreenClass: Activity, previousScreenClass: Activity,
        currentScreenFragment: Fragment?, tabName: String, tracker: String
    ) {
        BackTrack.getInstance().sendBackEventInternal(
            screenName = screenName,
            mode = "auto",
            currentScreenClass = currentScreenClass,
            previousScreenClass = previousScreenClass,
            currentScreenFragment = currentScreenFragment,
            tabName = tabName,
            tracker = tracker,
            currentScreenClassManual = null
        )

    }

    fun setDialogEvent(dialogName: String,action: String, screenClass: Activity) {
        // The tracker takes the action before the dialog name, the reverse of this method's own
        // parameter order. The auto variant passes them the same way.
        DialogTrack.getInstance().sendDialogEventInternal( action, dialogName, screenClass,"manual")
    }

    fun autoSetDialogEvent(dialogName: String,action: String, screenClass: Activity) {
        DialogTrack.getInstance().sendDialogEventInternal( action,dialogName, screenClass,"auto")

    }


}
