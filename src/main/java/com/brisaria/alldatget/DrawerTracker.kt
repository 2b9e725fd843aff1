/*
 * Finds the first DrawerLayout under an activity's content and reports each opening and closing as
 * a drawer action. sendDrawerEventInternal drops an action equal to the last one sent. Otherwise
 * it stores the action for AllScreenTracker and sends a drawer event through the shared
 * sendTrackedEvent path.
 */
package com.brisaria.alldatget

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import androidx.drawerlayout.widget.DrawerLayout
import com.brisaria.event.SetAnalytics
import com.brisaria.utils.Constant
import org.json.JSONObject

class DrawerTracker {
    /** True while the drawer is open. */
    var isDrawerOpen = false

    /** The action last sent; the same action again is not sent. */
    var lastEvent: String? = null

    companion object {
        @Volatile
        private var instance: DrawerTracker? = null

        @JvmStatic
        fun getInstance(): DrawerTracker {
            return instance ?: synchronized(this) {
                instance ?: DrawerTracker().also { instance = it }
            }
        }
    }

    /**
     * Does nothing when no DrawerLayout is found under android.R.id.content.
     */
    fun startMonitoringDrawer(activity: Activity) {
        val drawer = findDrawer(activity.findViewById(android.R.id.content)) ?: return
        drawer.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerOpened(drawerView: View) {
                isDrawerOpen = true
                SetAnalytics.getInstance().autoSetDrawerEvent(activity, "open")
            }

            override fun onDrawerClosed(drawerView: View) {
                isDrawerOpen = false
                SetAnalytics.getInstance().autoSetDrawerEvent(activity, "close")
            }
        })
    }

    /**
     * Depth-first in child order: the first DrawerLayout met is returned, and a null or non-group
     * view yields null.
     */
    private fun findDrawer(view: View?): DrawerLayout? = when (view) {
        is DrawerLayout -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findDrawer(view.getChildAt(it)) }
        else -> null
    }

    fun sendDrawerEventInternal(activity: Activity, action: String, mode: String) {
        // Example: open, open, close sends open, then close; the second open matches lastEvent and
        // is dropped.
        if (action == lastEvent) return
        lastEvent = action
        AllScreenTracker.backGroundDrawerEvent = action
        val properties = JSONObject()
            .put(Constant.DrawerAction, action)
            .put(Constant.screenClass, activity.javaClass.name)
        // The activity's simple class name is the screenshot title.
        sendTrackedEvent(Constant.DrawerEvent, properties, activity, activity.javaClass.simpleName, mode, Constant.DrawerTracker)
    }
}
