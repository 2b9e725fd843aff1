package com.brisaria.alldatget

import android.app.Activity
import com.brisaria.AppLifeObserve
import com.brisaria.event.SetAnalytics
import com.brisaria.socket.RequestQueue
import com.brisaria.utils.Constant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class ActivityTrack {
    /** The activity class last sent; AllScreenTracker clears it on pause, destroy and foreground. */
    var lastActivityName: String? = null

    companion object {
        @Volatile
        private var instance: ActivityTrack? = null

        @JvmStatic
        fun getInstance(): ActivityTrack {
            return instance ?: synchronized(this) {
                instance ?: ActivityTrack().also { instance = it }
            }
        }
    }

    fun autoActivityTrack(activity: Activity) {
        track(activity, GetData.getScreenTitleActivity(activity))
    }

    /** Sends the activity's screen once under the given title, unless it was the last one sent. */
    fun track(activity: Activity, title: String) {
        if (lastActivityName == activity.javaClass.name) return
        AllScreenTracker.logScreenOnce(activity.javaClass.name) {
            SetAnalytics.getInstance().autoSetActivityEvent(title, activity)
        }
    }

    fun sendActivityEventInternal(screenName: String, activity: Activity, mode: String) {
        lastActivityName = activity.javaClass.name
        if (BackTrack.getInstance().OnActivityBack) {
            BackTrack.getInstance().OnActivityBack = false
            SetAnalytics.getInstance().autoSetBackEvent(
                screenName, activity, AllScreenTracker.previousActivity!!, null, "", Constant.ActivityTrack
            )
            return
        }
        val properties = JSONObject()
            .put(Constant.screenTitle, screenName)
            .put(Constant.screenClass, activity.javaClass.name)
        AllScreenTracker.backGroundScreenTitle = screenName
        sendTrackedEvent(Constant.ScreenInfo, properties, activity, screenName, mode, Constant.ActivityTrack)
    }
}

/**
 * The send path of the activity, fragment and drawer trackers, as TabTracker and DialogTrack take
 * it: the first event after a return to the foreground goes out as appForeground, the tracker and
 * activity become what AllScreenTracker replays, and a screenshot follows when it is on.
 */
internal fun sendTrackedEvent(
    eventName: String, properties: JSONObject, activity: Activity, title: String, mode: String, tracker: String
) {
    val screenInfoName = if (AllScreenTracker.isAppInForeground) {
        AllScreenTracker.isAppInForeground = false
        Constant.foregroundEvent
    } else {
        eventName
    }
    RequestQueue.getInstance().addEvent(screenInfoName, properties, mode)
    AllScreenTracker.lastTracker = tracker
    AllScreenTracker.backGroundActivity = activity
    if (AllScreenTracker.captureScreenShot) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(300)
            AppLifeObserve.getInstance().CaptureImage(activity, title, screenInfoName, properties)
        }
    }
}
