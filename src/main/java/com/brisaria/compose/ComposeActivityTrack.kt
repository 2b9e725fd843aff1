/*
 * Tracks a Compose activity through ActivityTrack.track, using GetData's Compose screen title.
 */
package com.brisaria.compose

import android.app.Activity
import com.brisaria.alldatget.ActivityTrack
import com.brisaria.alldatget.GetData

object ComposeActivityTrack {

    fun autoTrackComposeScreen(activity: Activity) {
        ActivityTrack.getInstance().track(activity, GetData.getScreenTitleCompose(activity))
    }
}
