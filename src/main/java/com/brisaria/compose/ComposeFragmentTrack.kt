/*
 * Tracks fragments on Compose screens through FragmentTrack.track, titled with the activity's
 * Compose screen title. The resume callback does not track the resumed fragment itself. Instead it
 * reruns the search from the activity's fragments.
 */
package com.brisaria.compose

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.brisaria.alldatget.FragmentTrack
import com.brisaria.alldatget.GetData

object ComposeFragmentTrack {

    private val composeFragmentCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            val activity = f.activity ?: return
            if (f.isVisible) autoTrackComposeFragment(activity)
        }
    }

    fun getComposeFragmentCallback(): FragmentManager.FragmentLifecycleCallbacks = composeFragmentCallback

    fun autoTrackComposeFragment(activity: Activity) {
        val fm = (activity as? FragmentActivity)?.supportFragmentManager ?: return
        // When ComposeScreenEntryManager finds no fragment, nothing is sent.
        val fragment = ComposeScreenEntryManager.findDeepVisibleFragment(fm.fragments) ?: return
        FragmentTrack.getInstance().track(activity, fragment, GetData.getScreenTitleCompose(activity))
    }
}
