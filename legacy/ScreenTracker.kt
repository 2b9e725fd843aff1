/*
 * Tracks which screen the user is on in an Android app and reports screen, launch-time,
 * background-count and language events through DefaultEvent. One object acts as both the activity
 * lifecycle callbacks and a process lifecycle observer. When an activity resumes (unless
 * skipNextActivityEntry is set), it posts checkAndTrackScreen. That method attaches
 * fragmentCallback to the activity's fragment manager and then hands off to TabTracker, to
 * fragment logging or to ActivityTrack. Fragment screens pass through logScreenOnce and
 * sendFragmentScreenEvent, which leave backGroundActivity and lastTracker set so onAppForeground
 * can replay the last entry. initialize must run before any other member because application and
 * launchActivityName are lateinit.
 */
package com.brisaria.alldatget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.material.tabs.TabLayout
import com.brisaria.AppLifeObserve
import com.brisaria.event.DefaultEvent
import com.brisaria.utils.SPManager
import com.brisaria.utils.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The object keeps the Application and, in lastResumedActivity, an Activity for the life of the
 * process; this suppresses the lint warning about static fields holding a context.
 */
@SuppressLint("StaticFieldLeak")
object ScreenTracker : Application.ActivityLifecycleCallbacks, LifecycleObserver {
    const val TAG = "ScreenTracker"
    lateinit var application: Application
    var captureScreenShot = false


    /**
     * Registers for activity callbacks and for process-wide ON_START and ON_STOP, so callbacks are
     * delivered only after this call.
     */
    fun initialize(application: Application, captureScreenShot: Boolean) {
        Log.d("MainAllActivityCall", "initialize: AppLifeObserve")
        this.application = application
        this.captureScreenShot = captureScreenShot
        // A requested screenshot flag survives only in a debuggable build; otherwise it is forced
        // to false, so no screenshots are taken in release builds.
        this.captureScreenShot = if (utils.isDebuggable(application)) {
            captureScreenShot
        } else {
            false
        }
        application.registerActivityLifecycleCallbacks(this)
        // Process lifecycle events mark the whole app entering or leaving the foreground, which
        // onAppBackground and onAppForeground use.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)

        val packageManager = application.packageManager
        val intent = Intent(Intent.ACTION_MAIN, null)
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        intent.setPackage(application.packageName)
        val resolveInfo = packageManager.resolveActivity(intent, 0)
        // Resolves this package's launcher activity. If nothing resolves, Kotlin's toString on
        // null yields the text "null", so no activity class name can match it in
        // onActivityCreated.
        launchActivityName = resolveInfo?.activityInfo?.name.toString()

    }

    /**
     * checkAndTrackScreen registers this recursively, so nested fragments call in too, but only
     * visible fragments without a parent are logged.
     */
    val fragmentCallback = object : FragmentManager.FragmentLifecycleCallbacks() {
        override fun onFragmentCreated(
            fm: FragmentManager,
            f: Fragment,
            savedInstanceState: Bundle?
        ) {
            Log.d(TAG, "onFragmentCreated: ")
            super.onFragmentCreated(fm, f, savedInstanceState)
        }

        override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
            Log.d(TAG, "onFragmentResumed: ")

            val activity = f.activity ?: return
            val root = activity.findViewById<View>(android.R.id.content)
            // When the activity's content view holds a tab layout, tab tracking takes over and
            // this fragment is not logged as a screen.
            val tabLayout = TabTracker.findTabLayout(root)

            if (tabLayout != null) {
                TabTracker.autoTrackTabs("TabEvent", activity, "")
                Log.d(TAG, "⏩ Skipping fragment log due to tab presence")
                return
            }


            if (f.isVisible && f.parentFragment == null) {
                val fragmentName = f.javaClass.simpleName
                val activityName = activity.javaClass.canonicalName
                val fullName = f.javaClass.canonicalName
                Log.d(
                    TAG,
                    "onFragmentResumed: $fragmentName activityName: $activityName fullName:$fullName"
                )

                // onFragmentStarted holds the class name of the last logged fragment. A second
                // resume of the same class, for example after a pause, is ignored until
                // onFragmentDestroyed clears it.
                if (onFragmentStarted != null && onFragmentStarted == fullName) {
                    return
                }

                onFragmentStarted = fullName
                // Get visible fragment title (only if it's the current visible one)
                val currentVisibleFragment = if (activity is AppCompatActivity) {
                    activity.supportFragmentManager.fragments.firstOrNull { it.isVisible }
                } else null

                // The first visible fragment of the activity's support manager is used as the
                // lifecycle owner for the title lookup, falling back to the activity itself.
                val lifecycleOwner = currentVisibleFragment as? LifecycleOwner ?: activity
                fragmentTitleName = GetData.getScreenTitleFragment(f, lifecycleOwner)

                fragmentTitleName?.let { title ->
                    val screenKey = "Fragment::$title"
                    if (lastScreenKey != screenKey) {
                        Log.d(TAG, "🔄 Resetting lastScreenKey (for fragment): $screenKey")
                        lastScreenKey = null // Allow logging again when fragment resumes
                    }

                    logScreenOnce(screenKey) {
                        sendFragmentScreenEvent(title, activityName, fullName)
                    }
                }

                // Waits 200 ms on the main dispatcher before capturing. The image is named after
                // the activity's simple name plus the current milliseconds and is labelled with
                // its canonical name and the title.
                if (captureScreenShot) {
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(200)
                        AppLifeObserve.getInstance().CaptureImage(
                            activity,
                            activity.javaClass.simpleName + "-" + System.currentTimeMillis(),
                            activity.javaClass.canonicalName + " " + fragmentTitleName,
                            ""
                        )
                    }
                }
            }
        }


        // Clears lastScreenKey only when leaving the screen that was last logged, so coming back
        // within 1500 ms still produces an entry.
        override fun onFragmentPaused(fm: FragmentManager, f: Fragment) {
            Log.d(TAG, "onFragmentPaused: ")
            val fragmentTitle = fragmentTitleName
            if (f.isVisible && f.parentFragment == null && fragmentTitle != null) {
                val screenKey = "Fragment::$fragmentTitle"

                if (lastScreenKey == screenKey) {
                    Log.d(TAG, "🔙 Leaving fragment, clearing lastScreenKey: $screenKey")
                    lastScreenKey = null
                }
            }

        }

        // Resetting onFragmentStarted lets the same fragment class be logged again the next time
        // it resumes.
        override fun onFragmentDestroyed(fm: FragmentManager, fragment: Fragment) {
            Log.d(TAG, "onFragmentDestroyed: ")
            val activity = fragment.activity ?: return
            val root = activity.findViewById<View>(android.R.id.content)
            val tabLayout = TabTracker.findTabLayout(root)
            if (tabLayout != null) {
                Log.d(TAG, "🧹 Tab layout fragment destroyed. Reset lastScreen.")
            }
            onFragmentStarted = null
        }

    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // The check runs before the launcher test below, so the launcher's own creation starts the
        // timer and the next created activity reports it. The value is whole seconds by integer
        // division; for example, 2750 ms gives 2.
        if (isLaunchActivityTimeStart) {
            val timeTaken = (System.currentTimeMillis() - launchActivityTimeStart) / 1000
            isLaunchActivityTimeStart = false
            DefaultEvent.getInstance().sendSplashTimeEvent(timeTaken)
        }

        val activityClassName = activity.javaClass.name
        if (activityClassName == launchActivityName) {
            isLaunchActivityTimeStart = true
            launchActivityTimeStart = System.currentTimeMillis()
        }
    }

    override fun onActivityStarted(activity: Activity) {}
    var lastResumedActivity: Activity? = null



    override fun onActivityResumed(activity: Activity) {
        activity.javaClass.simpleName
        lastResumedActivity = activity

        // 🧹 Reset tracking if activity was returning from fragment
        if (ActivityTrack.lastActivityName == activity.javaClass.canonicalName) {
            Log.d(TAG, "🔁 Forcing reset of activity entry (likely returning from fragment)")
            ActivityTrack.lastActivityName = null
        }

        // The flag is consumed by one resume, which also skips the language event and drawer
        // monitoring for that resume.
        if (skipNextActivityEntry) {
            Log.d("ActivityTrack", "⏭ Skipping activity log due to drawer entry")
            skipNextActivityEntry = false
            return
        }

        // The check runs on a later main-loop turn, after this onResume dispatch has returned.
        Handler(Looper.getMainLooper()).post {
            checkAndTrackScreen(activity)
        }

        DefaultEvent.getInstance().sendAppLanguage()
        DrawerTracker.startMonitoringDrawer(activity)
    }



    override fun onActivityPaused(activity: Activity) {
        // Any pause, and any destroy below, forgets the last tracked activity name.
        ActivityTrack.lastActivityName = null
    }



    override fun onActivityStopped(activity: Activity) {
        // Copies the last fragment's "class title" pair so setBackGroundCounter can report which
        // screen the app was left on.
        stoppedActivity = backGroundActivity
        Log.d(TAG, "onActivityStopped: $stoppedActivity")
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {
        ActivityTrack.lastActivityName = null
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackground() {
        Log.d(TAG, "App moved to background")
        // The background counter is sent before wasInBackground is set, and it is debounced inside
        // setBackGroundCounter.
        setBackGroundCounter()
        wasInBackground = true
    }

    var wasInBackground = false

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForeground() {
        Log.d(TAG, "onAppForeground: ")

        // Only a return from background replays an entry. The first ON_START after launch only
        // logs.
        if (wasInBackground) {
            Log.d(TAG, "App returned to foreground")

            this.wasInBackground = false

            // backGroundActivity has the form "screenClass title" and is split at its first space.
            // When there is no space, both substring calls return the whole string.
            val FromString = backGroundActivity?.substringBefore(" ") ?: "Unknown"
            val ToString = backGroundActivity?.substringAfter(" ") ?: "Unknown"
            Log.d(TAG, "onAppForeground: $lastTracker")
            // lastTracker names the tracker that last sent an event; sendFragmentScreenEvent sets
            // "FragmentTrack".
            when (lastTracker) {
                "DrawerTracker" -> {
                    val lastResumedActivity = ScreenTracker.lastResumedActivity
                    // A drawer entry is replayed only while skipNextActivityEntry is still set, so
                    // that the following activity resume does not log a second entry.
                    if (lastResumedActivity != null && skipNextActivityEntry == true) {
                        DrawerTracker.setLastEvent(null)
                        ActivityTrack.lastActivityName = null
                        DrawerTracker.sendDrawerEntryShown(
                            "ForegroundEvent",
                            lastResumedActivity,
                            ToString
                        )
                        Log.d(TAG, "→ sendDrawerEntryShown (Drawer)")
                    }
                }


                "TabTracker" -> {
                    val lastResumedActivity = ScreenTracker.lastResumedActivity
                    if (lastResumedActivity != null) {
                        val root = lastResumedActivity.findViewById<View>(android.R.id.content)
                        val tabLayout = TabTracker.findTabLayout(root)
                        // The tab entry is logged only if the content view still holds a tab
                        // layout. The second log line runs whether or not it does.
                        if (tabLayout != null) {
                            TabTracker.autoTrackTabs("TabEvent", lastResumedActivity, "")
                            Log.d(TAG, "✅ Tab entry logged after returning to foreground")
                        }

                        Log.d(TAG, "✅ Foreground Tab entry logged")
                    }
                }

                "FragmentTrack" -> {
                    ActivityTrack.lastActivityName = null
                    // Replays the last fragment title under the usual 1500 ms duplicate rule. It
                    // uses the stored class and title, not lastResumedActivity.
                    fragmentTitleName?.let { title ->
                        val screenKey = "Fragment::$title"
                        logScreenOnce(screenKey) {
                            sendFragmentScreenEvent(
                                title,
                                backGroundActivity?.substringBefore(" ") ?: "",
                                backGroundActivity?.substringAfter(" ") ?: ""
                            )
                            Log.d(TAG, "✅ Foreground Fragment entry logged")
                        }
                    }
                }

                else -> {
                    // Any other tracker value, including null, sends nothing here because the
                    // activity resume path already logs that screen.
                    Log.d(TAG, "⏩ Skipping Activity screen log here to avoid duplicate")
                }
            }

        }
    }
    /**
     * Holds the time of the last background count that was sent, and is used as the 500 ms
     * debounce.
     */
    var mNativeLastClickTime: Long = 0

    private var lastScreenKey: String? = null
    private var lastScreenTime: Long = 0
    /**
     * For example, with calls at 1000, 1300 and 1600 ms, the 1300 call is dropped. The 1600 call
     * is sent because it is 600 ms after the last one actually sent.
     */
    fun setBackGroundCounter() {
        val currentTime = System.currentTimeMillis()
        // Ignore calls within 500 ms of the previous one
        if (currentTime - mNativeLastClickTime < 500) {
            return
        }
        mNativeLastClickTime = currentTime
        DefaultEvent.getInstance().sendBackGroundCounter(stoppedActivity)
    }


    var isLaunchActivityTimeStart: Boolean = false
    /**
     * Class name of the package's launcher activity, compared with each created activity to start
     * the launch timer.
     */
    lateinit var launchActivityName: String
    var launchActivityTimeStart: Long = 0
    var stoppedActivity: String? = null
    var fragmentTitleName: String? = null
    /**
     * Canonical class name of the last fragment logged by onFragmentResumed, or null after a
     * fragment is destroyed.
     */
    var onFragmentStarted: String? = null
    var backGroundActivity: String? = null
    var lastTracker: String? = null
    /**
     * Runs logBlock unless the same key was logged at most 1500 ms ago. A skip does not move
     * lastScreenTime, so the window counts from the last real log. For example, "Fragment::Home"
     * at 0 ms is logged, at 1200 ms it is skipped and at 1600 ms it is logged again; a different
     * key is always logged.
     */
    fun logScreenOnce(screenKey: String, logBlock: () -> Unit) {
        val now = System.currentTimeMillis()
        val lastScreenKeyLocal = lastScreenKey
        val lastScreenTimeLocal = lastScreenTime

        val isDuplicateTimed = lastScreenKeyLocal == screenKey && now - lastScreenTimeLocal <= 1500

        if (!isDuplicateTimed) {
            logBlock()
            lastScreenKey = screenKey
            lastScreenTime = now
        } else {
            Log.d(TAG, "⏩ Skipping duplicate screen (timed): $screenKey")
        }
    }


    fun checkAndTrackScreen(activity: Activity) {
        if (activity is FragmentActivity) {
            Log.d(TAG, "checkAndTrackScreen: $activity")
            val fragmentManager = activity.supportFragmentManager
            // Unregistering first keeps repeated resumes of the same activity from stacking
            // duplicate registrations of fragmentCallback.
            fragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallback)
            fragmentManager.registerFragmentLifecycleCallbacks(fragmentCallback, true)
            val root = activity.findViewById<View>(android.R.id.content)


            // Only a top-level fragment that is both visible and resumed counts as the current
            // screen.
            val lastFragment =
                fragmentManager.fragments.firstOrNull { it.isVisible && it.isResumed && it.parentFragment == null }
            Log.d(TAG, "checkAndTrackScreen: $lastFragment")
            val tabLayout = TabTracker.findTabLayout(root)
            // A tab layout together with a current fragment means tab tracking is set up by layout
            // kind and returns early, without logging the fragment.
            if (tabLayout != null && lastFragment != null) {
                when (tabLayout) {
                    is TabLayout -> {
                        TabTracker.setupMaterialTabLayout("TabEvent", activity, tabLayout, "")
                    }

                    else -> {
                        if (TabTracker.isSmartTabLayout(tabLayout) || TabTracker.isMagicIndicator(
                                tabLayout
                            ) ||
                            TabTracker.isPagerTabStrip(tabLayout) || TabTracker.isPagerTitleStrip(
                                tabLayout
                            )
                        ) {
                            TabTracker.setupTabLayoutTracking("TabEvent", activity, tabLayout, "")
                        } else if (tabLayout is ViewGroup) {
                            TabTracker.setupCustomLinearTabs(activity, tabLayout)
                        } else {
                            Log.d("CustomTabTracker", "No recognized tab layout found.")
                        }
                    }
                }

                Log.d(TAG, "✅ Tab Tracked")

                return
            }
            if (lastFragment != null) {
                val fragmentName = lastFragment.javaClass.simpleName
                val activityName = activity.javaClass.canonicalName
                val fullName = lastFragment.javaClass.canonicalName
                val currentVisibleFragment = if (activity is AppCompatActivity) {
                    activity.supportFragmentManager.fragments.firstOrNull { it.isVisible }
                } else null
                val lifecycleOwner = currentVisibleFragment as? LifecycleOwner ?: activity
                fragmentTitleName = GetData.getScreenTitleFragment(lastFragment, lifecycleOwner)
                // When no title is found the key becomes "Fragment::null". logScreenOnce still
                // records that key, but the block sends nothing.
                val screenKey = "Fragment::$fragmentTitleName"

                logScreenOnce(screenKey) {
                    fragmentTitleName?.let { title ->
                        sendFragmentScreenEvent(title, activityName, fullName)
                    }
                }
                if (captureScreenShot) {
                    CoroutineScope(Dispatchers.Main).launch {
                        delay(200)
                        AppLifeObserve.getInstance().CaptureImage(
                            activity,
                            activity.javaClass.simpleName + "-" + System.currentTimeMillis(),
                            activity.javaClass.canonicalName + " " + fragmentTitleName,
                            ""
                        )
                    }


                }

                Log.d(TAG, "✅ Fragment Tracked immediately: $fullName")
            } else {
                // With no qualifying fragment, the activity itself is tracked as the screen, as is
                // any activity that is not a FragmentActivity.
                ActivityTrack.autoActivityTrack("ScreenInfo", activity)
            }
        } else {
            ActivityTrack.autoActivityTrack("ScreenInfo", activity)
        }
    }

    var fragmentClassName: String? = null
    /**
     * When true, the next onActivityResumed returns early and resets it, and the drawer branch of
     * onAppForeground requires it.
     */
    var skipNextActivityEntry = false

    fun sendFragmentScreenEvent(screenTitle: String, screenClass: String, fragmentName: String) {
        val token: String = SPManager.getInstance().getString("KEY")
        // Without a stored token nothing is sent, and backGroundActivity and lastTracker keep their
        // previous values.
        if (token == "") {
            return
        }

        DefaultEvent.getInstance().sendScreenEvent1("ScreenInfo", screenTitle, screenClass, fragmentName)
        Log.d(TAG, "sendFragmentScreenEvent: ")

        // Stores "screenClass title" for the background counter and the foreground replay, and
        // marks fragment tracking as the last sender.
        backGroundActivity = "$screenClass $screenTitle"
        lastTracker = "FragmentTrack"
    }

}
