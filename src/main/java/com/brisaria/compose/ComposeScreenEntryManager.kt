/*
 * Decides which tracker should record the screen an activity currently shows, and hands off to it
 * on the main thread. trackCurrentScreen tries its checks in a fixed order, and the first check
 * that matches returns: a Compose view in the window, then a tab layout, then a classic
 * NavHostFragment destination, then the deepest visible fragment, and finally the activity itself.
 * Most branches record their choice in AllScreenTracker.lastTracker. The public navController
 * field must be assigned from outside for Compose routes to be read; otherwise Compose screens go
 * to the fragment or activity fallback.
 */
package com.brisaria.compose

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.navigation.NavController
import androidx.navigation.NavHostController
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.tabs.TabLayout
import com.brisaria.alldatget.ActivityTrack
import com.brisaria.alldatget.AllScreenTracker
import com.brisaria.alldatget.DialogTrack
import com.brisaria.alldatget.FragmentTrack
import com.brisaria.alldatget.GetData
import com.brisaria.alldatget.TabTracker

object ComposeScreenEntryManager {
    private const val TAG = "ScreenEntryManager"
    /**
     * Read only in the Compose branch; if nothing assigns it, the route is null and the
     * no-navigation fallback runs.
     */
    var navController: NavHostController? = null

    fun trackCurrentScreen(activity: Activity) {
        Log.d(TAG, "trackCurrentScreen: ")
        // All work is posted to the main looper, so it runs after the caller returns, where
        // fragment manager and view queries are allowed; any exception is caught and logged below,
        // so it never leaves the posted task.
        Handler(Looper.getMainLooper()).post {
            try {
                // Check if Compose is available and being used
                if (isComposeEnvironmentAvailable() && isComposeViewPresent(activity)) {
                    val composeScreenTitle = GetData.getScreenTitleActivity(activity)
                    Log.d("getDataCompose", "trackCurrentScreen: $composeScreenTitle")

                    // Null when navController is unset or its back stack is empty, which sends
                    // control to the fallback branch.
                    val route = navController?.currentBackStackEntry?.destination?.route
                    Log.d(TAG, "trackCurrentScreen: $route")

                    if (activity is FragmentActivity) {
                        Log.d(TAG, "trackCurrentScreen: FragmentActivity")
                        val fm = activity.supportFragmentManager

                        // Unregistering first keeps the same callback from being added twice when
                        // this method runs repeatedly; passing true also delivers events from
                        // nested child fragment managers.
                        fm.unregisterFragmentLifecycleCallbacks(ComposeFragmentTrack.getComposeFragmentCallback())
                        fm.registerFragmentLifecycleCallbacks(
                            ComposeFragmentTrack.getComposeFragmentCallback(),
                            true
                        )

                        FragmentTrack.getInstance().activityFullName = activity
                        // primaryNavigationFragment is null when no fragment has been set as
                        // primary.
                        FragmentTrack.getInstance().fragmentFullName = fm.primaryNavigationFragment
                    }

                    // Use NavController to get current destination
                    if (!route.isNullOrEmpty()) {
                        Log.d("getDataCompose", "🟪 ComposeNav: $route")
                    } else {
                        // No navigation route: fall back to fragment or activity tracking
                        Handler(Looper.getMainLooper()).post {
                            if (activity is FragmentActivity) {
                                Log.d(TAG, "trackCurrentScreen: FragmentActivity")
                                val currentFragment = findDeepVisibleFragment(activity.supportFragmentManager.fragments)

                                val currentScreen = currentFragment?.javaClass?.simpleName
                                Log.d("getDataCompose", "trackCurrentScreen Current fragment: $currentScreen")
                                // A visible fragment inside a tab container is left to tab
                                // handling, so the activity is tracked instead.
                                if (currentFragment!= null && !AllScreenTracker.isInTabContainer(currentFragment)) {
                                    AllScreenTracker.lastTracker = "FragmentTrack"
                                    Log.d("getDataCompose", "trackCurrentScreen FragmentShow")
                                } else {
                                    AllScreenTracker.lastTracker = "ActivityTrack"
                                    ComposeActivityTrack.autoTrackComposeScreen(activity)
                                    Log.d("getDataCompose", "trackCurrentScreen ActivityShow")
                                }
                            } else {
                                AllScreenTracker.lastTracker = "ActivityTrack"
                                ComposeActivityTrack.autoTrackComposeScreen(activity)
                                Log.d("getDataCompose", "trackCurrentScreen: Activity")
                            }
                        }
                        Log.d("getDataCompose", "🟪 ComposeNoNav: ComposeScreen: $composeScreenTitle")
                    }

                    // Returning here means a window with a Compose view never reaches the tab,
                    // classic navigation or fragment checks.
                    return@post
                }

                // Check if Tab implementation is present in the current view
                if (TabTracker.getInstance().isTabPresentInView(activity)) {
                    AllScreenTracker.lastTracker = "TabTracker"
                    val rootView = activity.findViewById<View>(android.R.id.content)
                    // findTabLayout may return null, in which case no setup runs but lastTracker
                    // already says TabTracker.
                    val variantLayout = TabTracker.getInstance().findTabLayout(rootView)
                    Log.d(
                        "gettab",
                        "trackCurrentScreen: $variantLayout fragmentFullName: ${FragmentTrack.getInstance().fragmentFullName}"
                    )
                    variantLayout?.let {
                        // A Material TabLayout gets its own setup; the other recognised types
                        // share setupTabLayoutTracking, and the first matching check wins.
                        when {
                            it is TabLayout -> TabTracker.getInstance()
                                .setupMaterialTabLayout(activity, it)

                            TabTracker.getInstance().isSmartTabLayout(it) -> TabTracker.getInstance()
                                .setupTabLayoutTracking(activity, it)

                            TabTracker.getInstance().isMagicIndicator(it) -> TabTracker.getInstance()
                                .setupTabLayoutTracking(activity, it)

                            TabTracker.getInstance().isPagerTabStrip(it) -> TabTracker.getInstance()
                                .setupTabLayoutTracking(activity, it)

                            TabTracker.getInstance().isPagerTitleStrip(it) -> TabTracker.getInstance()
                                .setupTabLayoutTracking(activity, it)

                            else -> Log.d("CustomTabTracker", "No recognized tab layout found.")
                        }
                    }
                    Log.d("getDataCompose", "🟦 TabShow")
                    return@post
                }

                // Check for Navigation Component
                val navController = getClassicNavController(activity)
                val destinationName = navController?.currentDestination?.label?.toString()
                // A destination with a label is only logged; no tracker is called and lastTracker
                // keeps its previous value.
                if (!destinationName.isNullOrEmpty()) {
                    Log.d("getDataCompose", "🟩 ClassicNav: $destinationName")
                    return@post
                }

                // Check Fragment presence
                if (activity is FragmentActivity) {
                    val fm = activity.supportFragmentManager
                    // While a dialog is marked visible, fragment and activity tracking are both
                    // skipped.
                    if (DialogTrack.getInstance().dialogVisible) {
                        Log.d("getDataCompose", "⏩ Skipping Fragment log because dialog is visible")
                        return@post
                    }

                    fm.unregisterFragmentLifecycleCallbacks(FragmentTrack.getInstance().fragmentCallback)
                    fm.registerFragmentLifecycleCallbacks(
                        FragmentTrack.getInstance().fragmentCallback,
                        true
                    )

                    val allFragments = fm.fragments
                    val currentFragment = findDeepVisibleFragment(allFragments)

                    FragmentTrack.getInstance().fragmentFullName = currentFragment

                    val currentScreen = currentFragment?.javaClass?.simpleName

                    Log.d("getDataCompose", "🟨 Current fragment: $currentScreen")

                    // For example, a NavHostFragment showing a visible ListFragment yields
                    // ListFragment, which is tracked as a fragment unless it sits in a tab
                    // container.
                    if (currentFragment != null && !AllScreenTracker.isInTabContainer(currentFragment)) {
                        AllScreenTracker.lastTracker = "FragmentTrack"
                        FragmentTrack.getInstance().autoTrackFragment(activity)
                        Log.d("getDataCompose", "🟩 FragmentShow")
                        return@post
                    }
                    AllScreenTracker.lastTracker = "ActivityTrack"
                    ActivityTrack.getInstance().autoActivityTrack(activity)
                    Log.d("getDataCompose", "🟥 ActivityShow")

                    // Dialog monitoring starts only after activity tracking, and only when no
                    // dialog is already marked visible.
                    if (!DialogTrack.getInstance().dialogVisible) {
                        DialogTrack.getInstance().startMonitoring(activity)
                    }

                } else {
                    AllScreenTracker.lastTracker = "ActivityTrack"
                    ActivityTrack.getInstance().autoActivityTrack(activity)
                    Log.d("getDataCompose", "🟥 ActivityShow (not FragmentActivity)")

                    if (!DialogTrack.getInstance().dialogVisible) {
                        DialogTrack.getInstance().startMonitoring(activity)
                    }
                }

            } catch (e: Exception) {
                Log.e("getDataCompose", "❌ Error while tracking screen", e)
            }
        }
    }

    // Compose is always treated as available
    fun isComposeEnvironmentAvailable(): Boolean {
        // Because this is constant, the Compose branch depends on isComposeViewPresent alone.
        return true
    }

    // Helper method to check if Compose is actually being used in the current activity
    fun isComposeViewPresent(activity: Activity): Boolean {
        val window = activity.window
        // Starting from the decor view means views outside the content area are searched as well.
        val rootView = window.decorView.rootView

        // Check if any Compose View exists in the view hierarchy
        return hasComposeView(rootView)
    }

    /**
     * Depth-first search that stops at the first view whose runtime class name contains the
     * Compose package prefix; cost grows with the size of the hierarchy when no match exists.
     */
    private fun hasComposeView(view: View?): Boolean {
        if (view == null) return false

        // Check if the view is a Compose View
        if (view.javaClass.name.contains("androidx.compose")) {
            return true
        }

        // If it's a ViewGroup, check all its children recursively
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                if (hasComposeView(view.getChildAt(i))) {
                    return true
                }
            }
        }

        return false
    }

    /**
     * Takes the first visible, added fragment in list order and descends into its children,
     * returning the deepest match or else that fragment itself; later siblings are never examined.
     * For example, [hidden A, visible B holding visible C] returns C, and an empty or all-null
     * list returns null.
     */
    fun findDeepVisibleFragment(fragments: List<Fragment?>): Fragment? {
        for (fragment in fragments) {
            if (fragment != null && fragment.isVisible && fragment.isAdded) {
                val child = findDeepVisibleFragment(fragment.childFragmentManager.fragments)
                return child ?: fragment
            }
        }
        return null
    }
    private fun getClassicNavController(activity: Activity): NavController? {
        return try {
            val fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager
            // Only top-level fragments are searched, so a NavHostFragment nested inside another
            // fragment is not found; any exception while reading the controller yields null.
            val navHostFragment = fragmentManager?.fragments?.firstOrNull { it is NavHostFragment } as? NavHostFragment
            navHostFragment?.navController
        } catch (e: Exception) {
            null
        }
    }

}
