/*
 * Tracks the fragment on screen and sends it as a fragmentInfo event. Fragments arrive from the
 * resume callback or from autoTrackFragment's search. Both go through track, which records them
 * and lets AllScreenTracker.logScreenOnce pass them to SetAnalytics. sendFragmentEventInternal
 * sends either a back event or the fragment's properties through sendTrackedEvent.
 */
package com.brisaria.alldatget

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brisaria.event.SetAnalytics
import com.brisaria.utils.Constant
import org.json.JSONObject

class FragmentTrack {
    /**
     * These three hold the activity, fragment and title of the latest track call. They are set
     * before logScreenOnce decides whether anything is sent.
     */
    var activityFullName: Activity? = null
    var fragmentFullName: Fragment? = null
    var fragmentTitleName: String? = null
    /**
     * The fragment last given to sendFragmentEventInternal, set even when a back event goes out
     * instead.
     */
    var backgroundFragmentFullName: Fragment? = null
    var lastLoggedTabName: String? = null
    var tabFragmentFullName: Fragment? = null

    companion object {
        @Volatile
        private var instance: FragmentTrack? = null

        @JvmStatic
        fun getInstance(): FragmentTrack {
            return instance ?: synchronized(this) {
                instance ?: FragmentTrack().also { instance = it }
            }
        }
    }

    /** Tracks a fragment that resumes visible, unless it is a page of a tab strip or pager. */
    val fragmentCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            val activity = f.activity ?: return
            // isVisible needs the fragment added, not hidden and its view attached and shown.
            // Fragments inside a tab container are skipped here.
            if (f.isVisible && !AllScreenTracker.isInTabContainer(f)) {
                track(activity, f, GetData.getScreenTitleFragment(f, f))
            }
        }
    }

    fun autoTrackFragment(activity: Activity) {
        // An activity that is not a FragmentActivity, or has no visible fragment, is left
        // untracked.
        val fm = (activity as? FragmentActivity)?.supportFragmentManager ?: return
        val fragment = AllScreenTracker.findDeepVisibleFragment(fm.fragments) ?: return
        track(activity, fragment, GetData.getScreenTitleFragment(fragment, fragment))
    }

    /** Sends the fragment's screen once under the given title, with its index among its siblings. */
    fun track(activity: Activity, fragment: Fragment, title: String) {
        activityFullName = activity
        fragmentFullName = fragment
        fragmentTitleName = title
        AllScreenTracker.logScreenOnce(fragment.javaClass.name) {
            // The fragment's position in its parent manager's list, or -1 if it is not found
            // there.
            val index = fragment.parentFragmentManager.fragments.indexOf(fragment)
            SetAnalytics.getInstance().autoSetFragmentEvent(title, activity, fragment, index)
        }
    }

    fun sendFragmentEventInternal(screenName: String, activity: Activity, fragment: Fragment, fragmentIndex: Int, mode: String) {
        backgroundFragmentFullName = fragment
        // A pending fragment back sends a back event from AllScreenTracker.previousActivity
        // instead of fragmentInfo. It also clears the flag, so the next call sends normally.
        // previousActivity must not be null here, or !! throws.
        if (BackTrack.getInstance().OnFragmentBack) {
            BackTrack.getInstance().OnFragmentBack = false
            SetAnalytics.getInstance().autoSetBackEvent(
                screenName, activity, AllScreenTracker.previousActivity!!, fragment, "", Constant.FragmentTrack
            )
            return
        }
        val properties = JSONObject()
            .put(Constant.screenTitle, screenName)
            .put(Constant.screenClass, activity.javaClass.name)
            .put(Constant.screenFragment, fragment.javaClass.name)
            .put(Constant.fragmentIndex, fragmentIndex)
        AllScreenTracker.backGroundScreenTitle = screenName
        AllScreenTracker.backGroundFragmentName = fragment
        // The screen title and fragment are stored for AllScreenTracker before sending, as in the
        // activity path.
        sendTrackedEvent(Constant.fragmentInfo, properties, activity, screenName, mode, Constant.FragmentTrack)
    }
}
