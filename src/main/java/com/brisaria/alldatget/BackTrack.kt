/*
 * Records back presses and reports the screen the user lands on afterwards. intercept installs a
 * back callback that logs the press through onBackPressed and then lets the normal back behaviour
 * run. trackCurrentScreenBack later decides, on the main thread, whether the resulting screen is a
 * Compose screen, a tabbed view, a fragment or a plain activity, and hands it to the matching
 * tracker. sendBackEventInternal builds the "backScreen" event, queues it, may capture a
 * screenshot, and stores the screen as AllScreenTracker's background state. Flags on the shared
 * instance and on AllScreenTracker carry the back state between these calls.
 */
package com.brisaria.alldatget

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.tabs.TabLayout
import com.brisaria.AppLifeObserve
import com.brisaria.compose.ComposeActivityTrack
import com.brisaria.compose.ComposeFragmentTrack
import com.brisaria.compose.ComposeScreenEntryManager
import com.brisaria.socket.RequestQueue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

 class BackTrack {

    /**
     * Set to true by trackCurrentScreenBack when the screen after a back press is tracked as an
     * activity; OnFragmentBack and OnTabBack are set the same way for the fragment and tab cases.
     */
    var OnActivityBack = false
    var OnFragmentBack = false
    var OnTabBack = false

    /**
     * Reset to false at the start of each intercepted back press and again in onBackPressed.
     */
    var isBackConsumed = false

    companion object {
        /**
         * Volatile, so a thread that reads the field outside the synchronized block sees a fully
         * published instance.
         */
        @Volatile
        private var instance: BackTrack? = null
        @JvmStatic
        fun getInstance(): BackTrack {
            // Double-checked locking: the second null check inside the lock stops two threads that
            // both saw null from creating two instances.
            return instance ?: synchronized(this) {
                instance ?: BackTrack().also { instance = it }
            }
        }
    }

    fun intercept(activity: Activity) {
        // Only a FragmentActivity has an onBackPressedDispatcher here, so other activities get no
        // interception.
        if (activity !is FragmentActivity) return

        // Created enabled. Since the dispatcher asks the most recently added callback first, it
        // sees each back press before callbacks that were added earlier.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                isBackConsumed = false

                // ✅ Record the back press FIRST
                onBackPressed(activity)

                // ✅ Then allow actual system behavior (finish activity, pop fragment, etc.)
                this.isEnabled = false
                // Disabling first makes the dispatcher skip this callback, so the repeated
                // dispatch reaches the next enabled callback or the default action, such as
                // finishing the activity. Without it, the call would land here again and recurse
                // without end.
                activity.onBackPressedDispatcher.onBackPressed()
                // Re-enabled so the next back press is intercepted as well.
                this.isEnabled = true
            }
        }

        // Bound to the activity as LifecycleOwner, so the callback is removed when the activity is
        // destroyed.
        activity.onBackPressedDispatcher.addCallback(activity, callback)
    }


    fun onBackPressed(activity: Activity) {
        Log.d("SDKBack", "📍 Back Pressed in ${activity.localClassName}")

        // Only the top-level fragments of supportFragmentManager are checked; any visible one
        // makes this a fragment back. The type is only logged.
        val backType = if (isFragmentVisible(activity)) "FragmentBack" else "ActivityBack"
        Log.d("SDKBack", "✅ Type: $backType")
        Log.d("SDKBack", "✅ getEvent: ${AllScreenTracker.lastTracker}")
        // Marks in AllScreenTracker that a back press has happened.
        AllScreenTracker.onBack = true
        isBackConsumed = false
    }

    fun trackCurrentScreenBack(activity: Activity) {
        Log.d("fragmentFullName+activity", "trackCurrentScreenBack:activity: $activity")
        // Posting runs the check as a later main-thread message, after the work that called it,
        // even when the caller is on another thread.
        Handler(Looper.getMainLooper()).post {
            try {
                Log.d("getEvent", "trackCurrentScreenBack: previousActivity: ${AllScreenTracker.previousActivity}")
                Log.d("getEvent", "trackCurrentScreenBack: currentActivityName: ${AllScreenTracker.currentActivityName}")

                // Check if we're in a Compose environment first
                if (ComposeScreenEntryManager.isComposeEnvironmentAvailable() &&
                    ComposeScreenEntryManager.isComposeViewPresent(activity)) {

                    val navController = ComposeScreenEntryManager.navController
                    val composeNav = navController?.currentBackStackEntry?.destination?.route
                    val composeScreen = GetData.getScreenTitleActivity(activity)
                    if (activity is FragmentActivity) {
                        // Unregistering before registering keeps a single registration of the
                        // shared callback across repeated back presses. The true flag also covers
                        // child fragment managers.
                        activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(ComposeFragmentTrack.getComposeFragmentCallback())
                        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                            ComposeFragmentTrack.getComposeFragmentCallback(), true
                        )
                    }

                    // When a navigation route exists, the route is only logged and no tracker is
                    // called.
                    if (!composeNav.isNullOrEmpty()) {
                        // Using Compose Navigation
                        Log.d("getDataCompose", "🟪 ComposeNav: $composeNav")

                    }  else {
                        // Fallback: track the visible fragment or the screen itself
                        Handler(Looper.getMainLooper()).post {
                            // This block runs one main-thread message later still, so the
                            // ComposeNoNav log below is written before it.
                            if (activity is FragmentActivity) {
                                val visibleFragment = ComposeScreenEntryManager.findDeepVisibleFragment(
                                    activity.supportFragmentManager.fragments
                                )
                                // A visible fragment inside a tab container is treated as part of
                                // the activity screen, so the activity tracker handles it.
                                if (visibleFragment != null && !AllScreenTracker.isInTabContainer(visibleFragment)) {
                                    AllScreenTracker.onBack = true
                                    OnFragmentBack = true
                                    ComposeFragmentTrack.autoTrackComposeFragment(activity)
                                    Log.d("SDKBackData", "trackCurrentScreen FragmentShow")
                                } else {
                                    AllScreenTracker.onBack = true
                                    OnActivityBack = true
                                    ComposeActivityTrack.autoTrackComposeScreen(activity)
                                    Log.d("SDKBackData", "trackCurrentScreen ActivityShow")
                                }
                            } else {
                                AllScreenTracker.onBack = true
                                OnActivityBack = true

                                ComposeActivityTrack.autoTrackComposeScreen(activity )

                                Log.d("SDKBackData", "trackCurrentScreen: Activity")
                            }
                        }
                        Log.d("SDKBackData", "🟪 ComposeNoNav: ComposeScreen: $composeScreen")
                    }

                    // Leaves the posted lambda, so the tab and classic fragment checks below do
                    // not also run for a Compose screen.
                    return@post
                }
                // Tabbed views take precedence: when one is found, no fragment or activity
                // tracking runs for this press.
                if (TabTracker.getInstance().isTabPresentInView(activity)) {
                    AllScreenTracker.onBack = true
                    OnTabBack = true
                    val decorView = activity.findViewById<View>(android.R.id.content)
                    val tabLayout = TabTracker.getInstance().findTabLayout(decorView)
                    Log.d("SDKBackData", "trackCurrentScreen: $tabLayout" + "AllScreenTracker.OnBack:  "+AllScreenTracker.onBack)
                    // If no tab layout is found, nothing is set up, but the TabShow log is still
                    // written.
                    tabLayout?.let {
                        when (it) {
                            is TabLayout -> TabTracker.getInstance().setupMaterialTabLayout(activity, it)
                            else -> {
                                // A view that is not a Material TabLayout is tracked only if it
                                // matches one of these four strip kinds.
                                if (TabTracker.getInstance().isSmartTabLayout(it) ||
                                    TabTracker.getInstance().isMagicIndicator(it) ||
                                    TabTracker.getInstance().isPagerTabStrip(it) ||
                                    TabTracker.getInstance().isPagerTitleStrip(it)) {


                                    TabTracker.getInstance().setupTabLayoutTracking(activity, it)

                                } else {
                                    Log.d("CustomTabTracker", "No recognized tab layout found.")
                                }
                            }
                        }
                    }
                    Log.d("SDKBackData", "🟦 TabShow")
                } else {
                    if (activity is FragmentActivity) {
                        // As in the Compose branch, unregistering first prevents duplicate
                        // registrations of the shared callback.
                        activity.supportFragmentManager.unregisterFragmentLifecycleCallbacks(FragmentTrack.getInstance().fragmentCallback)
                        activity.supportFragmentManager.registerFragmentLifecycleCallbacks(
                            FragmentTrack.getInstance().fragmentCallback, true
                        )

                        val fragmentManager = activity.supportFragmentManager
                        val fragments = fragmentManager.fragments
                        // A null result, or a fragment inside a tab container, sends the press to
                        // the activity tracker.
                        val visibleFragment = AllScreenTracker.findDeepVisibleFragment(fragments)
                        Log.d("SDKBackData", "🟨 Current fragment: ${visibleFragment?.javaClass?.simpleName}")

                        if (visibleFragment != null && !AllScreenTracker.isInTabContainer(visibleFragment)) {
                            AllScreenTracker.onBack = true
                            OnFragmentBack = true
                            FragmentTrack.getInstance().autoTrackFragment(activity)
                            Log.d("SDKBackData", "🟩 FragmentShow")
                        } else {
                            AllScreenTracker.onBack = true
                            OnActivityBack = true
                            ActivityTrack.getInstance().autoActivityTrack(activity)
                            Log.d("SDKBackData", "🟥 ActivityShow")
                        }
                    } else {
                        AllScreenTracker.onBack = true
                        OnActivityBack = true
                        ActivityTrack.getInstance().autoActivityTrack(activity)
                        Log.d("SDKBackData", "🟥 ActivityShow (not FragmentActivity)")
                    }
                }
            } catch (e: Exception) {
                // Any Exception thrown inside the posted work is logged instead of escaping the
                // main-thread message.
                Log.e("SDKBackData", "Error while tracking screen", e)
            }
        }
    }





     fun sendBackEventInternal(
        screenName: String,
        currentScreenClass: Activity?,
        previousScreenClass: Activity,
        currentScreenFragment: Fragment?,
        tabName: String?,
        tracker:String?,
        currentScreenClassManual: Class<*>?,
        mode: String
    ) {
        val properties = JSONObject()
        // Example: screenName "  " with a MainActivity instance gives "MainActivity". A blank name
        // with a null activity gives a null title.
        val screenTitleName = screenName.takeIf { it.isNotBlank() } ?: currentScreenClass?.javaClass?.simpleName

        // With org.json, putting a null value removes the key, so a null title or tab leaves that
        // field out.
        properties.put("screenName", screenTitleName)
        properties.put("tabInfo", tabName)

        // A manually given class takes precedence over the activity's class name.
        if (currentScreenClassManual != null) {
            Log.d("currentScreenClassManual", "sendBackEventInternal: ${currentScreenClassManual.name}")
            properties.put("currentScreenClass", currentScreenClassManual.name)
        } else {
            properties.put("currentScreenClass", currentScreenClass?.javaClass?.name)
        }

        properties.put("previousScreenClass", previousScreenClass.javaClass.name)

        if (currentScreenFragment != null) {
            properties.put("currentScreenFragment", currentScreenFragment.javaClass.name)
        }

        // optString turns every value into its string form, so the filtered object holds only
        // strings.
        val propertyPairs = properties.keys().asSequence().map { it to properties.optString(it) }

        // Keep only non-blank values other than "0"
        val filteredProperties = JSONObject().apply {
            // Example: a tabInfo of "" or a value of "0" is dropped, while a screenName of "Home"
            // is kept.
            propertyPairs.forEach { (key, value) ->
                if (value.isNotBlank() && value != "0") put(key, value)
            }
        }

        RequestQueue.getInstance().addEvent(
            "backScreen",
            filteredProperties,
            mode
        )


        // Launch a coroutine to capture the screenshot off the main thread
        CoroutineScope(Dispatchers.IO).launch {
            // Runs on the IO dispatcher only when captureScreenShot is true and both the activity
            // and the title are non-null. The coroutine is not tied to any lifecycle, and the
            // state updates below do not wait for it.
            if (AllScreenTracker.captureScreenShot) {
                currentScreenClass?.let { screenActivity ->
                    screenTitleName?.let { title ->
                        AppLifeObserve.getInstance().CaptureImage(
                            screenActivity, title,
                            "backScreen",
                            filteredProperties,
                        )
                    }
                }
            }

        }
        // Background state is stored right after queueing. backGroundScreenTitle takes the raw
        // screenName rather than the fallback title, so it can be blank.
        FragmentTrack.getInstance().backgroundFragmentFullName = currentScreenFragment
//         Update background variables
        AllScreenTracker.lastTracker = tracker
        AllScreenTracker.backGroundFragmentName = currentScreenFragment
        AllScreenTracker.backGroundScreenTitle = screenName
        AllScreenTracker.backGroundActivity = currentScreenClass
        AllScreenTracker.backGroundTabEvent = tabName
    }

    // Helper function to check if fragments are visible
    fun isFragmentVisible(activity: Activity): Boolean {
        return try {
            // A non-FragmentActivity gives false. Only top-level fragments are inspected, not
            // child fragments.
            val fragmentManager = (activity as? FragmentActivity)?.supportFragmentManager ?: return false
            val fragments = fragmentManager.fragments ?: return false

            fragments.any { it.isVisible }
        } catch (e: Exception) {
            // An error while reading fragments counts as no visible fragment.
            false
        }
    }

}
