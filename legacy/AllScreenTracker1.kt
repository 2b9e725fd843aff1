/*
 * Turns activity and app-wide lifecycle callbacks into screen-view, foreground and background
 * analytics events, with the actual sending done by tab, fragment, drawer, dialog and activity
 * trackers. Call initialize once so this object is registered with both the Application and
 * ProcessLifecycleOwner. On each resume it updates a stack of activity names to tell forward from
 * back navigation, then either tracks the current screen or hands off to BackTrack. The
 * lastTracker string records which tracker reported last. On ON_STOP it selects the background
 * counter payload, and on the next ON_START it selects which tracker re-sends the screen; the
 * backGround* fields supply the names for both.
 */
package com.brisaria.alldatget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.Window

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.material.tabs.TabLayout
import com.brisaria.event.DefaultEvent
import com.brisaria.utils.utils

/**
 * Single shared instance, so every field here is process-wide state that TabTracker,
 * FragmentTrack, DrawerTracker and DialogTracker code can read and write between callbacks.
 */
@SuppressLint("StaticFieldLeak")
@RequiresApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
object AllScreenTracker1 : Application.ActivityLifecycleCallbacks, LifecycleObserver{
    private const val TAG = "AllScreenTracker"
    /**
     * Set only by initialize; any path that reads it before initialize runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    /**
     * Stored from initialize, but forced to false when the application is not debuggable.
     */
    var captureScreenShot = false

    /**
     * Launcher activity class name, compared with each created activity's class name to start the
     * splash timer.
     */
    private lateinit var launchActivityName: String
    private var isLaunchActivityTimeStart: Boolean = false
    private var launchActivityTimeStart: Long = 0

    private var stoppedActivity: String? = null

    var isAppInBackground = false
    var isAppInForeground = false
    var lastResumedActivity: Activity? = null

    /**
     * Expected as "<first> <rest>": the text before the first space is read as the class name and
     * the text after it as the screen label, e.g. "Main Home" gives "Main" and "Home"; with no
     * space both parts are the whole string.
     */
    var backGroundActivity: String? = null
    var backGroundScreenTitle: String? = null
    var backGroundFragmentName: String? = null
    var backGroundTabEvent: String? = null
    var backGroundDrawerEvent: String? = null
    var backGroundDialogEvent: String? = null
    /**
     * One of "DrawerTracker", "FragmentTrack", "DialogTracker", "TabTracker" or "ActivityTrack";
     * any other value, including null, falls to the activity branch in both when blocks.
     */
    var lastTracker: String? = null

    /**
     * Key and time of the last screen passed through logScreenOnce; clearing the key lets the next
     * call through whatever its timing.
     */
    var lastScreenKey: String? = null
    private var lastScreenTime: Long = 0
    /**
     * These flags are set outside this object and are cleared by the next onActivityResumed, so
     * that resume adds no entry of its own.
     */
    var skipNextActivityEntry = false
    var skipDialogEntry = false
    /**
     * Set when onAppForeground re-sends the screen, so the resume that follows does not log it a
     * second time.
     */
    private var hasLoggedOnForeground = false

    var lastScreen: String? = null

    /**
     * Runs logBlock unless the same key was logged at most 1500 ms ago. Example: "Home" logged at
     * 1000 ms is skipped at 2400 ms (1400 ≤ 1500) and logged again at 2600 ms. A skip does not
     * move the timestamp, so the window counts from the last call that was actually logged.
     */
    fun logScreenOnce(screenKey: String, logBlock: () -> Unit) {
        val currentTime = System.currentTimeMillis()
        if (lastScreenKey == screenKey && (currentTime - lastScreenTime) <= 1500) {
            Log.d(TAG, "⏩ Skipping duplicate screen (timed): $screenKey")
            return
        }
        logBlock()
        lastScreenKey = screenKey
        lastScreenTime = currentTime
    }

    /**
     * Must run before any lifecycle callback depends on application or launchActivityName;
     * registering twice would deliver every callback twice.
     */
    fun initialize(application: Application, captureScreenShot: Boolean) {
        Log.d("MainAllActivityCall", "initialize: AppLifeObserve")
        this.application = application
        this.captureScreenShot = captureScreenShot
        if (!utils.isDebuggable(application)) {
            this.captureScreenShot = false
        }
        application.registerActivityLifecycleCallbacks(this)
        // ProcessLifecycleOwner sends ON_START and ON_STOP for the whole app rather than for each
        // activity, and these drive onAppForeground and onAppBackground.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        val pm = application.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(application.packageName)
        val resolveInfo = pm.resolveActivity(intent, 0)
        // If no launcher activity resolves, the null name becomes the text "null", so the splash
        // timer never starts.
        launchActivityName = resolveInfo?.activityInfo?.name.toString()
    }


    /**
     * Does nothing unless onAppBackground ran first, so the ON_START at cold launch is ignored.
     * ProcessLifecycleOwner reports ON_START when the first activity starts, which happens before
     * that activity resumes, so hasLoggedOnForeground is already set when onActivityResumed checks
     * it.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForeground() {
        Log.d(TAG, "onAppForeground: ")

        if (isAppInBackground) {
            Log.d(TAG, "App returned to foreground")
            isAppInBackground = false
            isAppInForeground = true
            hasLoggedOnForeground = true
            // Clears the back-navigation flags so the return from background is not reported as a
            // back press.
            BackTrack.onActivityBack = false
            BackTrack.onFragmentBack = false
            BackTrack.onTabBack = false
            OnBack = false
            // Extract names
            val classNameBefore = backGroundActivity?.substringBefore(" ") ?: "Unknown"
            val classNameAfter = backGroundActivity?.substringAfter(" ") ?: "Unknown"

            Log.d("getEvent", "onAppForeground: getEvent $lastTracker")
            // If there's a last resumed Activity, use that to track screen
            lastResumedActivity?.let { activity ->
                when (lastTracker) {
                    "DrawerTracker" -> {
                        if (DrawerTracker.isDrawerOpen) {
                            Log.d(TAG, "onAppForeground: $classNameAfter")
                            // The drawer entry is re-sent only when the drawer is still open; the
                            // remembered names are cleared first so the re-send starts from a
                            // clean state.
                            DrawerTracker.lastEvent = null
                            ActivityTrack.lastActivityName = null
                            DrawerTracker.sendDrawerEntryShown("ForegroundEvent", activity, classNameAfter)
                            Log.d(TAG, "→ sendDrawerEntryShown (Drawer)")
                        } else {
                            Log.d(TAG, "onAppForeground: DrawerTracker")
                        }
                    }
                    "FragmentTrack" -> {
                        Log.d(TAG, "onAppForeground: FragmentTrack")
                        ActivityTrack.lastActivityName = null
                        // Clearing the key stops logScreenOnce from dropping this re-sent fragment
                        // as a duplicate of the screen logged just before backgrounding.
                        lastScreenKey = null
                        isAppInForeground =true
                        FragmentTrack.autoTrackFragment("ForegroundEvent", activity)
                    }
                    "DialogTracker" -> {
                        if (skipDialogEntry) {
                            ActivityTrack.lastActivityName = null
                            // Uses the dialog name stored at background time; it must be non-null
                            // here, or the !! throws.
                            DialogTracker.sendDialogEntryShown("ForegroundEvent", activity, classNameAfter, DialogTracker.bgDialogName!!)
                        } else {
                            Log.d(TAG, "onAppForeground: DialogTracker")
                        }
                    }
                    "TabTracker" -> {
                        Log.d(TAG, "onAppForeground: TabTracker")
                        Log.d(TAG, "onAppForeground: $classNameAfter classNameBefore: $classNameBefore activity: $activity")
                        // Looks for the tab layout again in the restored view tree and routes
                        // Material TabLayout and the supported third-party tab views to their own
                        // setup calls; FragmentTrack.fragmentFullName must already be set.
                        if (TabTracker.isTabPresentInView(activity)) {
                            lastTracker = "TabTracker"
                            val rootView: View = activity.findViewById(android.R.id.content)
                            val foundTabView = TabTracker.findTabLayout(rootView)
                            Log.d("gettab", "trackCurrentScreen: $foundTabView")
                            if (foundTabView != null) {
                                if (foundTabView is TabLayout) {
                                    TabTracker.setupMaterialTabLayout("ForegroundEvent", activity, foundTabView as TabLayout,FragmentTrack.fragmentFullName!!)
                                } else if (TabTracker.isSmartTabLayout(foundTabView) ||
                                    TabTracker.isMagicIndicator(foundTabView) ||
                                    TabTracker.isPagerTabStrip(foundTabView) ||
                                    TabTracker.isPagerTitleStrip(foundTabView)
                                ) {
                                    TabTracker.setupTabLayoutTracking("ForegroundEvent", activity, foundTabView,FragmentTrack.fragmentFullName!!)
                                } else {
                                    Log.d("CustomTabTracker", "No recognized tab layout found.")
                                }
                            }

                            Log.d("getDataForeground", "🟦 TabShow")
                        }
                        Log.d(TAG, "✅ Foreground Tab entry logged")
                    }
                    else -> {
                        Log.d(TAG, "onAppForeground: ActivityTrack")
                        // Also covers "ActivityTrack" and a null lastTracker, re-sending a plain
                        // activity screen.
                        ActivityTrack.autoActivityTrack("ForegroundEvent", activity)
                        Log.d(TAG, "→ sendScreenEvent (Activity only)")
                        Log.d(TAG, "⏩ Skipping Activity screen log here to avoid duplicate")
                    }
                }
            }
        }
    }

    /**
     * Time of the last accepted call to setBackGroundCounter, used to debounce it.
     */
    private var lastBackgroundSendTime: Long = 0

    /**
     * Drops calls that come less than 500 ms after the last accepted one. Example: calls at 10000,
     * 10300 and 10600 ms send at 10000 and 10600 only, because a dropped call does not update the
     * time.
     */
    fun setBackGroundCounter() {
        val currentTime = System.currentTimeMillis()
        // Ignore calls made within 500 ms of the previous one
        if (currentTime - lastBackgroundSendTime < 500) {
            return
        }

        // Update the last send time
        lastBackgroundSendTime = currentTime

        sendBackGroundCounter()
    }

    /**
     * Returns without sending if no activity has been resumed. The six arguments carry, in order,
     * the screen title, background activity, fragment name, drawer event, tab event and dialog
     * event, and unused slots are sent as "". Each backGround* field a branch reads with !! must
     * be non-null, or a NullPointerException is thrown.
     */
    fun sendBackGroundCounter() {
        val activity = lastResumedActivity ?: return

        val classNameBefore = backGroundActivity?.substringBefore(" ") ?: "Unknown"
        val classNameAfter = backGroundActivity?.substringAfter(" ") ?: "Unknown"
        Log.d("getEvent", "onAppBackground: getEvent: ${lastTracker}")
        Log.d("getEvent", "onAppBackground: activity: $activity")
        Log.d("getEvent", "sendBackGroundCounter: classNameBefore : $classNameBefore classNameAfter: $classNameAfter")
        Log.d("getEvent", "sendBackGroundCounter: backGroundFragmentName: $backGroundFragmentName")
        Log.d("getEvent", "sendBackGroundCounter: backGroundScreenTitle: $backGroundScreenTitle")
        Log.d("getEvent", "sendBackGroundCounter: backGroundTabEvent: $backGroundTabEvent")
        Log.d("getEvent", "sendBackGroundCounter: backGroundDrawerEvent: $backGroundDrawerEvent")
        Log.d("getEvent", "sendBackGroundCounter: backGroundDialogEvent: $backGroundDialogEvent")

        // Each branch sends the counter and then sets lastTracker to the tracker it actually
        // reported. The drawer and dialog fallbacks rewrite it to FragmentTrack or ActivityTrack,
        // and onAppForeground dispatches on that rewritten value.
        when (lastTracker) {
            "FragmentTrack" -> {
                Log.d("getDataBg", "onAppBackground: FragmentTrack")
                DefaultEvent.getInstance().sendBackGroundCounter1(
                    backGroundScreenTitle!!,
                    backGroundActivity!!,
                    backGroundFragmentName!!, "", "", ""
                )
                lastTracker = "FragmentTrack"
            }

            "ActivityTrack" -> {
                Log.d("getDataBg", "sendBackGroundCounter: ActivityTracker")
                DefaultEvent.getInstance().sendBackGroundCounter1(
                    backGroundScreenTitle!!,
                    backGroundActivity!!,
                    "", "", "", ""
                )
                lastTracker = "ActivityTrack"
            }

            "DrawerTracker" -> {
                if (DrawerTracker.isDrawerOpen) {
                    Log.d("getDataBg", "sendBackGroundCounter: DrawerTracker")
                    DefaultEvent.getInstance().sendBackGroundCounter1(
                        "",
                        backGroundActivity!!,
                        "", backGroundDrawerEvent!!, "", ""
                    )
                    lastTracker = "DrawerTracker"
                } else {
                    // With the drawer closed, the report falls back to the fragment screen if any
                    // top-level fragment is visible. An activity that is not a FragmentActivity
                    // yields null and is reported as an activity screen.
                    val fragmentActivity = activity as? FragmentActivity
                    val visibleFragment = fragmentActivity?.supportFragmentManager
                        ?.fragments?.firstOrNull { it.isVisible }

                    if (visibleFragment != null) {
                        Log.d("getDataBg", "sendBackGroundCounter: DrawerActivity To FragmentTracker")
                        DefaultEvent.getInstance().sendBackGroundCounter1(
                            backGroundScreenTitle!!,
                            backGroundActivity!!,
                            backGroundFragmentName!!, "", "", ""
                        )
                        lastTracker = "FragmentTrack"
                    } else {
                        Log.d("getDataBg", "sendBackGroundCounter: DrawerActivity To ActivityTracker")
                        DefaultEvent.getInstance().sendBackGroundCounter1(
                            backGroundScreenTitle!!,
                            backGroundActivity!!, "", "", "", ""
                        )
                        lastTracker = "ActivityTrack"
                    }
                }
            }

            "DialogTracker" -> {
                // In this branch lastTracker is left as "DialogTracker".
                if (skipNextActivityEntry) {
                    Log.d("getDataBg", "sendBackGroundCounter: DialogTracker")
                    DefaultEvent.getInstance().sendBackGroundCounter1(
                        "",
                        backGroundActivity!!,
                        "", "", "", backGroundDialogEvent!!
                    )
                } else {
                    val fragmentActivity = activity as? FragmentActivity
                    val visibleFragment = fragmentActivity?.supportFragmentManager
                        ?.fragments?.firstOrNull { it.isVisible }

                    if (visibleFragment != null) {
                        Log.d("getDataBg", "sendBackGroundCounter: DialogTracker To FragmentTracker")
                        DefaultEvent.getInstance().sendBackGroundCounter1(
                            backGroundScreenTitle!!,
                            backGroundActivity!!,
                            backGroundFragmentName!!, "", "", ""
                        )
                        lastTracker = "FragmentTrack"
                    } else {
                        Log.d("getDataBg", "sendBackGroundCounter: DialogTracker To ActivityTracker")
                        DefaultEvent.getInstance().sendBackGroundCounter1(
                            backGroundScreenTitle!!,
                            backGroundActivity!!, "", "", "", ""
                        )
                        lastTracker = "ActivityTrack"
                    }
                }
            }

            "TabTracker" -> {
                // The tab payload sends an empty title and combines the fragment name with the tab
                // event.
                Log.d("getDataBg", "onAppBackground: TabTracker")
                DefaultEvent.getInstance().sendBackGroundCounter1(
                    "",
                    backGroundActivity!!,
                    backGroundFragmentName!!, "", backGroundTabEvent!!, ""
                )
                lastTracker = "TabTracker"
            }

            else -> {
                Log.d("getDataBg", "sendBackGroundCounter: ActivityTracker")
                DefaultEvent.getInstance().sendBackGroundCounter1(
                    backGroundScreenTitle!!,
                    backGroundActivity!!, "", "", "", ""
                )
                lastTracker = "ActivityTrack"
            }
        }
    }

    /**
     * Sends the background counter first, while lastTracker and the backGround* fields still
     * describe the visible screen, and only then marks the app as backgrounded, which
     * onAppForeground needs on the next ON_START.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackground() {
        Log.d(TAG, "App moved to background")
        // Reset the lastLoggedTabName when the app goes to the background

        setBackGroundCounter()

        isAppInBackground = true
        // Cleared so the first screen logged after returning is not deduplicated against the one
        // shown before backgrounding.
        lastScreenKey = null
        isAppInForeground = false
        FragmentTrack.lastLoggedTabName = null
    }

    /**
     * Measures the splash time from creation of the launcher activity to creation of the next
     * activity, in whole seconds. Example: 2750 ms becomes 2. The flag is checked before it is
     * set, so creating the launcher activity does not report a time for itself.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {

        Log.d(TAG, "onActivityCreated: ")
        if (isLaunchActivityTimeStart) {
            isLaunchActivityTimeStart = false
            val launchActivityTime = (System.currentTimeMillis() - launchActivityTimeStart) / 1000
            DefaultEvent.getInstance().sendSplashTimeEvent(launchActivityTime)
        }
        val activityName = activity.javaClass.name
        if (activityName == launchActivityName) {
            isLaunchActivityTimeStart = true
            launchActivityTimeStart = System.currentTimeMillis()
        }

        // The fragment callback is registered with recursive = true so it also receives nested
        // child fragments, and 200 ms later the visible fragment's names are captured in case the
        // callbacks missed them.
        if (activity is FragmentActivity) {
            val fm = activity.supportFragmentManager
            // Register lifecycle callback
            fm.registerFragmentLifecycleCallbacks(FragmentTrack.fragmentCallback, true)

            // Add delayed fallback fragment track
            android.os.Handler(android.os.Looper.getMainLooper()).postDelayed({
                val fragment = findDeepVisibleFragment(fm.fragments)
                    ?: fm.primaryNavigationFragment

                if (fragment != null) {
                    // For an AppCompatActivity, the first visible top-level fragment is the owner,
                    // falling back to the activity; any other FragmentActivity serves as its own
                    // LifecycleOwner.
                    val lifecycleOwner = if (activity is AppCompatActivity) {
                        val fragmentActivity = activity as FragmentActivity
                        val visibleFragment = fragmentActivity.supportFragmentManager
                            .fragments.firstOrNull { it.isVisible }
                        visibleFragment as? LifecycleOwner ?: activity
                    } else {
                        activity as LifecycleOwner
                    }

                    FragmentTrack.activityFullName = activity.javaClass.canonicalName
                    FragmentTrack.fragmentFullName = fragment.javaClass.canonicalName
                    FragmentTrack.fragmentTitleName = GetData.getScreenTitleFragment(fragment,lifecycleOwner)

                    Log.d(TAG, "✅ Delayed fragmentTitleName: ${FragmentTrack.fragmentTitleName}")
                    Log.d(TAG, "✅ Delayed fragmentFullName: ${FragmentTrack.fragmentFullName}")
                }
            }, 200)
        }
    }

    override fun onActivityStarted(activity: Activity) {
        Log.d(TAG, "onActivityStarted: ")
    }

    /**
     * Either skip flag, or a foreground re-send, consumes this resume and clears the flags so only
     * one resume is skipped. Otherwise the activity's short class name is checked against
     * activityStack. Example: with [Main, Detail], resuming Main pops Detail and counts as Back;
     * resuming Settings pushes it and counts as Forward; resuming Detail again counts as Same and
     * returns.
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    override fun onActivityResumed(activity: Activity) {
        Log.d(TAG, "onActivityResumed: ")
        lastResumedActivity = activity

        if (skipNextActivityEntry) {
            skipNextActivityEntry = false
            skipDialogEntry = false
            hasLoggedOnForeground = false
            return
        }
        if (skipDialogEntry) {
            skipNextActivityEntry = false
            skipDialogEntry = false
            hasLoggedOnForeground = false
            return
        }

        if (hasLoggedOnForeground) {
            Log.d(TAG, "⏩ Skipping log in onActivityResumed due to onAppForeground")
            hasLoggedOnForeground = false
            return
        }

        Log.d("OnBack", "onActivityResumed:Activity $OnBack")
        val classNameBefore = backGroundActivity?.substringBefore(" ") ?: "Unknown"
        val classNameAfter = backGroundActivity?.substringAfter(" ") ?: "Unknown"
        // The previous name comes from the first token of backGroundActivity, not from the stack.
        previousActivityName = classNameBefore
        currentActivityName = activity.javaClass.canonicalName
        Log.d(
            TAG,
            "onActivityResumed: previousActivityName: $previousActivityName currentActivityName: $currentActivityName"
        )

        // Class name relative to the app package, which is what activityStack stores.
        val currentActivity = activity.localClassName
        var navigationType = "Unknown"

        if (activityStack.isEmpty()) {
            // Only forward if activityStack is empty
            navigationType = "Forward"
            OnBack = false
            activityStack.add(currentActivity)
            forwardTrack(activity)

        } else if ((activityStack.isNotEmpty())
            && (activityStack.last() == currentActivity)
        ) {
            // Skip if the same activity is resumed again
            navigationType = "Same"
            OnBack = false
            Log.d("SDKTracker", "⏩ Skipping Same screen resume: $currentActivity")
            return

        } else if (activityStack.contains(currentActivity)) {
            // Back navigation detected
            while (activityStack.isNotEmpty() && activityStack.last() != currentActivity) {
                activityStack.removeAt(activityStack.lastIndex)
            }
            navigationType = "Back"
            OnBack = true
            BackTrack.intercept(activity)
            Log.d("SDKBack", "onActivityResumed:getEvent $lastTracker")

        } else {
            // Forward navigation to a new activity
            activityStack.add(currentActivity)
            navigationType = "Forward"
            OnBack = false
            forwardTrack(activity)
        }

        if (OnBack) {
            Log.d("SDKTracker", "onActivityResumed: ✅ Back to current page")
            // Back navigation re-tracks the screen through BackTrack and needs
            // FragmentTrack.fragmentFullName to be non-null.
            BackTrack.trackCurrentScreenBack(activity,FragmentTrack.fragmentFullName!!)
            Log.d(
                "TAG",
                "onActivityResumed:activityFullName:  ${FragmentTrack.activityFullName} " +
                        "fragmentTitleName: ${FragmentTrack.fragmentTitleName}"
            )
        } else {
            Log.d("SDKTracker", "📍 Navigation: $navigationType to $currentActivity")
            Log.d("SDKBack", "onActivityResumed:getEvent123 $lastTracker")
        }
    }

    /**
     * Clears the remembered activity name and tab key and stops dialog monitoring, so the next
     * resume starts tracking afresh.
     */
    override fun onActivityPaused(activity: Activity) {
        Log.d(TAG, "onActivityPaused: ")
        ActivityTrack.lastActivityName = null
        TabTracker.lastTabScreenKey = null
        DialogTrackerModule.stopMonitoring()

    }

    override fun onActivityStopped(activity: Activity) {
        Log.d(TAG, "onActivityStopped: ")
        // Keeps the label of the screen being left; its first token becomes previousActivityName.
        stoppedActivity = backGroundActivity
        previousActivityName = backGroundActivity?.substringBefore(" ") ?: "Unknown"
       Log.d(TAG, "onActivityStopped: "+ stoppedActivity)
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        Log.d(TAG, "onActivityDestroyed: ")
        ActivityTrack.lastActivityName = null
        DialogTrackerModule.stopMonitoring()

        // Leaves OnBack true for readers outside this object; onActivityResumed sets it again in
        // each of its stack branches.
        OnBack = true
    }

    /**
     * Used only for forward navigation: tracks the screen first, then sends the permission and
     * language events, then starts drawer monitoring.
     */
    fun forwardTrack(activity: Activity) {

        trackCurrentScreen(activity)
        DefaultEvent.getInstance().sendPermission()
        DefaultEvent.getInstance().sendAppLanguage()
        DrawerTracker.startMonitoringDrawer(activity)
    }


    /**
     * Posts to the main looper so the check runs after the current callback returns and the
     * resumed view tree and fragments are in place. The checks go in order: a tab layout wins,
     * then a non-fragment activity, then a visible dialog suppresses fragment logging, and finally
     * a deep visible fragment outside a tab container counts as a fragment screen, otherwise an
     * activity screen. Any exception is caught and logged.
     */
    fun trackCurrentScreen(activity: Activity) {
        Log.d(TAG, "trackCurrentScreen: ")
        android.os.Handler(android.os.Looper.getMainLooper()).post {
            try {
                // Step 1: Get current visible fragment
                val fragment = if (activity is FragmentActivity) {
                    findDeepVisibleFragment(activity.supportFragmentManager.fragments)
                        ?: activity.supportFragmentManager.primaryNavigationFragment
                } else null
                // Empty string when no fragment is found, so the later !! reads of
                // fragmentFullName do not throw.
                FragmentTrack.fragmentFullName = fragment?.javaClass?.canonicalName ?: ""
                Log.d(TAG, "onFragmentViewCreated: ${FragmentTrack.fragmentFullName}")
                // Step 2: Check if tab present in current view
                if (TabTracker.isTabPresentInView(activity)) {
                    lastTracker = "TabTracker"
                    val rootView = activity.findViewById<View>(android.R.id.content)
                    val foundTabView = TabTracker.findTabLayout(rootView)
                    // Scans the same root view for a custom tab layout.
                    FragmentTrack.findCustomTabLayout(rootView)
                    Log.d("gettab", "trackCurrentScreen: $foundTabView")
                    if (foundTabView != null) {
                        if (foundTabView is TabLayout) {
                            TabTracker.setupMaterialTabLayout("TabEvent", activity, foundTabView as TabLayout,FragmentTrack.fragmentFullName!!)
                        } else if (TabTracker.isSmartTabLayout(foundTabView) ||
                            TabTracker.isMagicIndicator(foundTabView) ||
                            TabTracker.isPagerTabStrip(foundTabView) ||
                            TabTracker.isPagerTitleStrip(foundTabView)
                        ) {
                            TabTracker.setupTabLayoutTracking("TabEvent", activity, foundTabView,FragmentTrack.fragmentFullName!!)
                        } else {
                            Log.d("CustomTabTracker", "No recognized tab layout found.")
                        }
                    }

                    Log.d("getData", "🟦 TabShow")
                    return@post
                }

                // Step 3: Handle Activity
                if (activity !is FragmentActivity) {
                    lastTracker = "ActivityTrack"
                    ActivityTrack.autoActivityTrack("ScreenInfo", activity)
                    Log.d("getData", "🟥 ActivityShow (not FragmentActivity)")
                    if (!DialogTracker.dialogVisible) {
                        DialogTracker.startMonitoring(activity)
                    }
                    return@post
                }

                // Step 4: If FragmentActivity, proceed
                val fragmentManager = activity.supportFragmentManager
                if (!DialogTracker.dialogVisible) {
                    // Unregistering first keeps this manager at a single registration of the
                    // callback, which onActivityCreated also registers.
                    fragmentManager.unregisterFragmentLifecycleCallbacks(FragmentTrack.fragmentCallback)
                    fragmentManager.registerFragmentLifecycleCallbacks(FragmentTrack.fragmentCallback, true)
                    val currentFragment = findDeepVisibleFragment(fragmentManager.fragments)
                    Log.d("getData", "🟨 Current fragment: ${currentFragment?.javaClass?.simpleName}")

                    // Fragments hosted by a pager, tab or list container are reported as the
                    // activity screen, not as their own screen.
                    if (currentFragment != null && !isInTabContainer(currentFragment)) {
                        lastTracker = "FragmentTrack"
                        FragmentTrack.autoTrackFragment("ScreenInfo", activity)
                        Log.d("getData", "🟩 FragmentShow")
                    } else {
                        lastTracker = "ActivityTrack"
                        ActivityTrack.autoActivityTrack("ScreenInfo", activity)
                        Log.d("getData", "🟥 ActivityShow")
                        if (!DialogTracker.dialogVisible) {
                            DialogTracker.startMonitoring(activity)
                        }
                    }
                } else {
                    Log.d("getData", "⏩ Skipping Fragment log because dialog is visible")
                }

            } catch (e: Exception) {
                Log.e("getData", "Error while tracking screen", e)
            }
        }
    }

    /**
     * Wraps the window callback with delegation, so every other callback still reaches the
     * original. The back key is reported only on ACTION_UP and then passed on unchanged. Calling
     * this twice on one activity stacks two wrappers, and BackTrack.intercept then runs twice for
     * each press.
     */
    fun interceptBackPress(activity: Activity) {
        val originalCallback = activity.window.callback

        activity.window.callback = object : Window.Callback by originalCallback {
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    Log.d("SDKBack", "🔙 Back pressed in ${activity.localClassName}")
                    BackTrack.intercept(activity)
                }
                return originalCallback.dispatchKeyEvent(event)
            }
        }
    }

    /**
     * Checks only the fragment view's direct parent, matching its simple class name without regard
     * to case. Example: a parent named "ViewPager" or "TabHost" returns true, while "FrameLayout"
     * returns false. A fragment with no view gives "null" and returns false.
     */
    fun isInTabContainer(fragment: Fragment): Boolean {
        val parentView = fragment.view?.parent
        val parentName = parentView?.javaClass?.simpleName ?: "null"

        Log.d(
            "TabCheck",
            "Fragment: ${fragment.javaClass.simpleName}, Parent: $parentName"
        )

        return parentView is ViewGroup && (parentName.contains("ViewPager", true) ||
                parentName.contains("Tab", true) ||
                parentName.contains("RecyclerView", true))
    }

    /**
     * Depth-first search in list order. It takes the first fragment that is visible and shown,
     * then descends into its children and returns the deepest match, or that fragment itself if no
     * child matches. Siblings after the first match are not searched, and an empty list returns
     * null.
     */
    fun findDeepVisibleFragment(fragments: List<Fragment>): Fragment? {
        for (fragment in fragments) {
            if (fragment.isVisible && fragment.view?.isShown == true) {
                val check = fragment.childFragmentManager.fragments
                return findDeepVisibleFragment(check) ?: fragment
            }
        }
        return null
    }

    /**
     * Short activity class names in the order they were first resumed, with the current one last.
     */
    val activityStack = mutableListOf<String>()
    // Variables for storing names
    var previousActivityName: String? = null
    var currentActivityName: String? = null
    /**
     * True after back navigation in onActivityResumed, and false after forward, same-screen or
     * foreground resumes.
     */
    var OnBack = false

    /**
     * Walks every ancestor of the fragment's view and matches "ViewPager" in the fully qualified
     * class name, case-sensitively, unlike isInTabContainer, which checks only the direct parent.
     */
    fun isTabManagedFragment(fragment: Fragment): Boolean {
        val parentView = fragment.view?.parent

        var parent: ViewParent? = parentView
        while (parent != null) {
            val name = parent.javaClass.name
            if (name.contains("ViewPager")) return true
            parent = (parent as? View)?.parent
        }
        return false
    }
}
