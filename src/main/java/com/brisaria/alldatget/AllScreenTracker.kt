/*
 * Follows the app's screen navigation through activity and process lifecycle callbacks and turns
 * it into analytics events. initialize registers this object with the Application and with
 * ProcessLifecycleOwner. After that, activity callbacks keep a stack of activity names that sorts
 * each resume into first, same, forward or back navigation. Process ON_STOP reports the screen
 * that was showing when the app left, and ON_START replays its entry when the app returns. Both
 * paths share lastTracker, lastResumedActivity and the backGround fields, and one-shot flags such
 * as hasLoggedOnForeground make the resume after a foreground return skip its own logging.
 */
package com.brisaria.alldatget

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.annotation.RequiresApi
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner

import com.google.android.material.tabs.TabLayout
import com.brisaria.compose.ComposeActivityTrack
import com.brisaria.compose.ComposeFragmentTrack
import com.brisaria.compose.ComposeScreenEntryManager
import com.brisaria.event.SetAnalytics
import com.brisaria.utils.utils

/**
 * One process-wide instance that is both the activity callback and the process observer, so every
 * field is shared by the two paths; lifecycle callbacks and the posted lookup below all run on the
 * main thread.
 */
@SuppressLint("StaticFieldLeak")
object AllScreenTracker : Application.ActivityLifecycleCallbacks, LifecycleObserver {

  var lastScreen: String? = null
  @JvmField
  val TAG = AllScreenTracker::class.java.simpleName
  private lateinit var application: Application
  var captureScreenShot: Boolean = false
  /**
   * Fully qualified class name of the launcher activity, resolved in initialize and compared in
   * onActivityCreated to start splash timing.
   */
  private lateinit var launchActivityName: String
  /**
   * Set while the launcher's creation time is held in launchActivityTimeStart, until the next
   * activity creation reports the elapsed seconds.
   */
  private var isLaunchActivityTimeStart = false
  private var launchActivityTimeStart = 0L
  private var stoppedActivity: Activity? = null
  private var stoppedFragment: Fragment? = null

  /**
   * Written by onAppBackground and onAppForeground; both start false, and after the first process
   * stop they are kept opposite.
   */
  var isAppInForeground: Boolean = false
  var isAppInBackground: Boolean = false
  /**
   * isManualAppForeground becomes true only when a process start follows a process stop, and the
   * next stop clears it again.
   */
  var isManualAppBackground: Boolean = false
  var isManualAppForeground: Boolean = false
  /**
   * Last activity passed to onActivityResumed; sendBackGroundCounter and the replay in
   * onAppForeground stop before sending anything while it is null.
   */
  var lastResumedActivity: Activity? = null
  // ✅ Background-time tracker
  var backGroundActivity: Activity? = null
  /**
   * Read through !! by sendBackGroundCounter according to lastTracker, for example
   * backGroundTabEvent only in the TabTracker branch, so the one a branch needs must be set.
   */
  var backGroundScreenTitle: String? = null
  var backGroundFragmentName: Fragment? = null
  var backGroundTabEvent: String? = null
  var backGroundDrawerEvent: String? = null
  var backGroundDialogEvent: String? = null

  /**
   * Names the kind of screen last reported: "FragmentTrack", "TabTracker", "DialogTracker" and
   * "DrawerTracker" each pick their own branch in sendBackGroundCounter and onAppForeground, and
   * any other value, null included, is handled as an activity screen.
   */
  var lastTracker: String? = null
  /**
   * Key and time of the last screen logged through logScreenOnce; onAppBackground clears the key,
   * so the first key logged after a return differs from null and is logged even within 1500 ms.
   */
  var lastScreenKey: String? = null
  private var lastScreenTime = 0L
  /**
   * One-shot flags: when either is set, the next onActivityResumed clears both, along with
   * hasLoggedOnForeground, and returns before any tracking or stack update.
   */
  var skipNextActivityEntry = false
  var skipDialogEntry = false
  /**
   * Set by onAppForeground after a return from background so that the resume that follows skips
   * its tracking once, because onAppForeground has already replayed the screen.
   */
  private var hasLoggedOnForeground = false
  /**
   * True after a back-navigation resume and after any activity is destroyed; forward and
   * same-screen resumes and a return from background set it false.
   */
  var onBack: Boolean = false
  var previousActivity: Activity? = null
  var currentActivityName: String? = null
  /**
   * Activity localClassName values in navigation order, with the last one as the current screen;
   * names stay unique because a name is added only when it is absent.
   */
  val activityStack = mutableListOf<String>()

  @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
  override fun onActivityResumed(activity: Activity) {
    Log.d(TAG, "onActivityResumed: ")
    // Recorded before any early return, so the background and foreground paths see this activity
    // even when its resume is skipped.
    lastResumedActivity = activity
    // Only run navigation check if entry was NOT just logged
    if (skipNextActivityEntry || skipDialogEntry) {
      skipNextActivityEntry = false // Reset the flag
      skipDialogEntry = false // Reset the flag
      hasLoggedOnForeground = false
      return
    }

    // ProcessLifecycleOwner sends ON_START when an activity starts, before that activity resumes,
    // so onAppForeground has already set this flag by the time this check runs.
    if (hasLoggedOnForeground) {
      Log.d(TAG, "⏩ Skipping log in onActivityResumed due to onAppForeground")
      hasLoggedOnForeground = false
      return
    }

    SetAnalytics.getInstance()!!.sendPermission()
    SetAnalytics.getInstance()!!.autoSetAppLanguage()
    // canonicalName is null for local or anonymous classes, so currentActivityName can be null.
    currentActivityName = activity.javaClass.canonicalName
    Log.d(TAG, "onActivityResumed: previousActivity: $previousActivity currentActivityName: $currentActivityName fragmentFullName : ${FragmentTrack.getInstance().fragmentFullName}")
    // localClassName drops the package prefix when the activity is in the app's package, and the
    // stack holds this short form.
    val shortName = activity.localClassName
    // navType only feeds the log line at the end.
    var navType = "Unknown"

    // ✅ Use a stack for navigation detection

    val lastActivity = activityStack.lastOrNull()
    if (lastActivity == null) {
      // First time - treat as forward navigation
      navType = "Forward"
      onBack = false
      activityStack.add(shortName)
      // Reached for the first resume and for every forward resume.
      forwardTrack(activity)
    } else if (lastActivity == shortName) {
      // SAME Activity
      navType = "Same"
      onBack = false
      Log.d("SDKTracker", "⏩ Skipping Same screen resume: $shortName")
      return // Don't log anything for same activity
    } else if (activityStack.contains(shortName)) {
      // BACK Navigation
      while (activityStack.isNotEmpty() && activityStack.last() != shortName) {
        // Example: with the stack [Main, List, Detail], a resume of List pops Detail and leaves
        // [Main, List], so List stays on top without being added again.
        activityStack.removeAt(activityStack.lastIndex)
      }
      navType = "Back"
      onBack = true
      BackTrack.getInstance().intercept(activity)
      Log.d("SDKBack", "onActivityResumed:getEvent ${lastTracker}")
    } else {
      // FORWARD Navigation
      activityStack.add(shortName)
      navType = "Forward"
      onBack = false
      forwardTrack(activity)
    }

    if (onBack) {
      Log.d("SDKTracker", "onActivityResumed: ✅ Back to current page: $shortName")

      // Compose and view-based screens take the same back call here; only the log text differs.
      if (ComposeScreenEntryManager.isComposeEnvironmentAvailable() &&
        ComposeScreenEntryManager.isComposeViewPresent(activity) ) {
        BackTrack.getInstance().trackCurrentScreenBack(activity)
        Log.d("SDKTracker", "onActivityResumed:fragmentFullName ")
      } else {
        BackTrack.getInstance().trackCurrentScreenBack(activity)
        Log.d("SDKTracker", "onActivityResumed: ")
      }
      Log.d("TAG", "onActivityResumed:activityFullName:  ${FragmentTrack.getInstance().activityFullName} fragmentTitleName: ${FragmentTrack.getInstance().fragmentTitleName}")
    } else {
      Log.d("SDKTracker", "📍 Navigation: $navType to $shortName")
      Log.d("SDKBack", "onActivityResumed:getEvent123 ${lastTracker}")
    }

  }

  override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

  override fun onActivityDestroyed(activity: Activity) {
    Log.d(TAG, "onActivityDestroyed: ")
    // Runs for every destroy, finishing or not, so onBack is true until the next forward or
    // same-screen resume resets it.
    ActivityTrack.getInstance().lastActivityName = null
    DialogTrack.getInstance().stopMonitoring()
    onBack = true
    // A finished screen leaves the stack, so opening it again later is forward navigation.
    if (activity.isFinishing) activityStack.remove(activity.localClassName)

  }

  // set event send splash time
  override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    Log.d(TAG, "onActivityCreated: ")
    // Splash timing: once the launcher activity is created, the next created activity of any class
    // sends the elapsed whole seconds, so 2,750 ms becomes 2. This check comes before the launcher
    // test, so the launcher's own creation never reports against itself.
    if (isLaunchActivityTimeStart) {
      val totalTime = (System.currentTimeMillis() - launchActivityTimeStart) / 1000
      isLaunchActivityTimeStart = false
      SetAnalytics.getInstance()!!.autoSetSplashTimeEvent(totalTime)
    }
    if (activity.javaClass.name == launchActivityName) {
      isLaunchActivityTimeStart = true
      launchActivityTimeStart = System.currentTimeMillis()
    }
    // Register fragment listeners
    if (activity is FragmentActivity) {
      val fm = activity.supportFragmentManager
      // The true argument also registers the callback for fragments in child fragment managers.
      fm.registerFragmentLifecycleCallbacks(
        FragmentTrack.getInstance().fragmentCallback, true
      )

      // The lookup is posted to run 200 ms later, after this callback has returned, so fragments
      // the activity adds during its creation can be listed by then.
      Handler(Looper.getMainLooper()).postDelayed({
        // Falls back to the primary navigation fragment when no visible fragment is found.
        val visibleFragment = findDeepVisibleFragment(fm.fragments) ?: fm.primaryNavigationFragment
        if (visibleFragment != null) {
          // This owner goes to GetData.getScreenTitleFragment: for an AppCompatActivity it is the
          // first visible top-level fragment, or the activity when none is visible; for any other
          // FragmentActivity it is the activity.
          val lifecycleOwner = if (activity is AppCompatActivity) {
            // Only for AppCompatActivity case

            activity.supportFragmentManager.fragments
              .firstOrNull { it.isVisible } ?: activity
          } else {
            // For other FragmentActivity subclasses (not AppCompatActivity)
            activity
          }


          // FragmentTrack is written only when a fragment was found; otherwise its previous values
          // stay.
          FragmentTrack.getInstance().activityFullName = activity
          FragmentTrack.getInstance().fragmentFullName = visibleFragment
          FragmentTrack.getInstance().fragmentTitleName =
            GetData.getScreenTitleFragment(visibleFragment, lifecycleOwner)

          Log.d(
            TAG,
            "✅ Delayed fragmentTitleName: ${FragmentTrack.getInstance().fragmentTitleName}"
          )
          Log.d(TAG, "✅ Delayed fragmentFullName: ${FragmentTrack.getInstance().fragmentFullName}")

        }
      }, 200)
    }


  }

  override fun onActivityStarted(activity: Activity) {
    Log.d(TAG, "onActivityStarted: ")
  }

  override fun onActivityPaused(activity: Activity) {
    Log.d(TAG, "onActivityPaused: ")
    // Resets per-screen state in ActivityTrack and TabTracker and stops dialog monitoring on every
    // pause.
    ActivityTrack.getInstance().lastActivityName = null
    TabTracker.getInstance().lastTabScreenKey = null
    DialogTrack.getInstance().stopMonitoring()
  }

  override fun onActivityStopped(activity: Activity) {
    Log.d(TAG, "onActivityStopped: ")
    // Copies the backGround fields, not the stopping activity itself; backGroundActivity must be
    // non-null here because of the !! below.
    stoppedActivity = backGroundActivity
    stoppedFragment = FragmentTrack.getInstance().backgroundFragmentFullName
    previousActivity = backGroundActivity!!
    Log.d(TAG, "onActivityStopped: $previousActivity onFragmentStopped: $stoppedFragment")
  }

  /**
   * Time of the last background send, used by setBackGroundCounter to drop repeats.
   */
  private var lastBackgroundSendTime: Long = 0

  /**
   * Process ON_STOP from ProcessLifecycleOwner, sent after the app's last started activity stops.
   * It reports the current screen first, then marks the app as backgrounded and clears
   * lastScreenKey so that logScreenOnce logs the next key it is given.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
  private fun onAppBackground() {
    Log.d(TAG, "App moved to background")
    Log.d("backgrounddata", "onStop: 0")
    setBackGroundCounter()

    isAppInBackground = true
    lastScreenKey = null
    isAppInForeground = false
    FragmentTrack.getInstance().lastLoggedTabName = null
    isManualAppForeground = false
    isManualAppBackground = true
  }

  fun setBackGroundCounter() {
    // Throttle: a call within 500 ms of the last send is dropped. Example: a send at 10,000 ms
    // blocks a call at 10,300 ms, while a call at 10,600 ms sends and moves the mark to 10,600.
    if (System.currentTimeMillis() - lastBackgroundSendTime < 500) {
      return
    } else {
      lastBackgroundSendTime = System.currentTimeMillis()
      sendBackGroundCounter()

    }

  }

  /**
   * Nothing is sent until an activity has resumed. Each branch reads only the background fields it
   * needs through !!, so those fields must be set for the current lastTracker value.
   */
  fun sendBackGroundCounter() {
    val activity = lastResumedActivity ?: return
    Log.d("getEvent", "onAppBackground: getEvent: $lastTracker")
    Log.d("getEvent", "onAppBackground: activity: $activity")
    Log.d("getEvent", "sendBackGroundCounter: backGroundFragmentName: $backGroundFragmentName")
    Log.d("getEvent", "sendBackGroundCounter: backGroundScreenTitle: $backGroundScreenTitle")
    Log.d("getEvent", "sendBackGroundCounter: backGroundTabEvent: $backGroundTabEvent")
    Log.d("getEvent", "sendBackGroundCounter: backGroundDrawerEvent: $backGroundDrawerEvent")
    Log.d("getEvent", "sendBackGroundCounter: backGroundDialogEvent: $backGroundDialogEvent")
    // A null or unrecognized lastTracker falls through to the plain activity event.
    when (lastTracker) {

      "FragmentTrack" -> {
        Log.d("getDataBg", "onAppBackground: FragmentTrack")
        // Argument slots as filled in this method: screen title, activity, fragment, drawer event,
        // tab event, dialog event; unused text slots get empty strings and the fragment slot gets
        // null.
        SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
          backGroundScreenTitle!!,
          backGroundActivity!!,
          backGroundFragmentName!!,
          "",
          "",
          ""
        )


        // Assigns the value that was just matched, so lastTracker stays the same.
        lastTracker = "FragmentTrack"
      }
      "TabTracker" -> {
        Log.d("getDataBg", "onAppBackground: TabTracker")
        SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
          "",
          backGroundActivity!!,
          backGroundFragmentName!!,
          "",
          backGroundTabEvent!!,
          ""
        )
        lastTracker = "TabTracker"
      }

      "DialogTracker" -> {

        // When skipNextActivityEntry is set, the dialog is reported. Otherwise the event falls
        // back to a fragment or activity event, and lastTracker is rewritten to match so that the
        // foreground replay uses the same kind.
        if (AllScreenTracker.skipNextActivityEntry) {
          Log.d("getDataBg", "sendBackGroundCounter: DialogTracker")
          SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
            "",
            backGroundActivity!!,
            null,
            "",
            "",
            backGroundDialogEvent!!
          )

        } else {
          if (activity is FragmentActivity) {
            // Only top-level fragments of supportFragmentManager count here; a visible one turns
            // the event into a fragment event.
            val hasFragment = activity.supportFragmentManager.fragments.any { it.isVisible }
            if (hasFragment) {
              Log.d("getDataBg", "sendBackGroundCounter: DialogTracker To FragmentTracker")
              SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
                backGroundScreenTitle!!,
                backGroundActivity!!,
                backGroundFragmentName!!,
                "",
                "",
                ""
              )

              lastTracker = "FragmentTrack"
            } else {
              Log.d("getDataBg", "sendBackGroundCounter: DialogTracker To ActivityTracker")
              SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
                backGroundScreenTitle!!,
                backGroundActivity!!,
                null,
                "",
                "",
                ""
              )


              lastTracker = "ActivityTrack"
            }
          } else {
            Log.d("getDataBg", "sendBackGroundCounter: DialogTracker To ActivityTracker")
            SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
              backGroundScreenTitle!!,
              backGroundActivity!!,
              null,
              "",
              "",
              ""
            )
            lastTracker = "ActivityTrack"
          }
        }
      }

      "DrawerTracker" -> {
        // The drawer event is sent only when isDrawerOpen is true. Otherwise the
        // fragment/activity fallback applies, as in the dialog case.
        if (!DrawerTracker.getInstance().isDrawerOpen) {
          if (activity is FragmentActivity) {
            val hasFragment = activity.supportFragmentManager.fragments.any { it.isVisible }
            if (hasFragment) {
              Log.d("getDataBg", "sendBackGroundCounter: DrawerActivity To FragmentTracker")
              SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
                backGroundScreenTitle!!,
                backGroundActivity!!,
                backGroundFragmentName!!,
                "",
                "",
                ""
              )
              lastTracker = "FragmentTrack"
            } else {
              Log.d("getDataBg", "sendBackGroundCounter: DrawerActivity To ActivityTracker")

              SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
                backGroundScreenTitle!!,
                backGroundActivity!!,
                null,
                "",
                "",
                ""
              )

              lastTracker = "ActivityTrack"
            }
          } else {
            Log.d("getDataBg", "sendBackGroundCounter: DrawerActivity To ActivityTracker")
            SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
              backGroundScreenTitle!!,
              backGroundActivity!!,
              null,
              "",
              "",
              ""
            )
            lastTracker = "ActivityTrack"
          }
        } else {
          Log.d("getDataBg", "sendBackGroundCounter: DrawerTracker")
          SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
            "",
            backGroundActivity!!,
            null,
            backGroundDrawerEvent!!,
            "",
            ""
          )
          lastTracker = "DrawerTracker"
        }
      }


      else -> { // This is the default case
        Log.d("getDataBg", "sendBackGroundCounter: ActivityTracker")
        SetAnalytics.getInstance()!!.autoSetBackGroundEvent(
          backGroundScreenTitle!!,
          backGroundActivity!!,
          null,
          "",
          "",
          ""
        )

        lastTracker = "ActivityTrack"
      }
    }
  }


  /**
   * Process ON_START from ProcessLifecycleOwner, also sent at launch. The replay below runs only
   * after onAppBackground has set isAppInBackground, so a cold start changes nothing beyond the
   * manual flags.
   */
  @OnLifecycleEvent(Lifecycle.Event.ON_START)
  private fun onAppForeground() {
    Log.d(TAG, "onAppForeground: ")
    Log.d("backgrounddata", "onStop: 2")

    if (isManualAppBackground) {
      isManualAppForeground = true
      isManualAppBackground = false
    }

    if (isAppInBackground) {
      Log.d("LifecycleDemo", "App returned to foreground")
      isAppInBackground = false
      isAppInForeground = true
      hasLoggedOnForeground = true
      // Back flags here and in BackTrack are cleared so that no back state from before the stop
      // carries over into the returning screen.
      BackTrack.getInstance().OnActivityBack = false
      BackTrack.getInstance().OnFragmentBack = false
      BackTrack.getInstance().OnTabBack = false
      onBack=false
      Log.d(
        "getEvent",
        "onAppForeground: getEvent ${lastTracker} isAppInForeground: $isAppInForeground"
      )
      // lastResumedActivity is still the activity shown before the stop, because the matching
      // resume has not run yet.
      val activity = lastResumedActivity ?: return
      when (lastTracker) {
        "FragmentTrack" -> {
          Log.d(TAG, "onAppForeground: FragmentTrack")
          // The fragment replay uses Compose tracking when a Compose view is present in the
          // activity, and the view-based fragment tracker otherwise.
          ActivityTrack.getInstance().lastActivityName = null
          lastScreenKey = null
          isAppInForeground = true
          if (ComposeScreenEntryManager.isComposeEnvironmentAvailable() &&
            ComposeScreenEntryManager.isComposeViewPresent(activity)
          ) {
            Log.d(TAG, "onAppForeground: ComposeFragmentTrack")
            ComposeFragmentTrack.autoTrackComposeFragment(activity)

          } else {
            Log.d(TAG, "onAppForeground: FragmentTrack ForeGround")
            FragmentTrack.getInstance().autoTrackFragment(activity)
          }

        }

        "TabTracker" -> {
          Log.d(TAG, "onAppForeground: TabTracker")
          // Tab tracking is set up again only when a tab container is still present. The layout is
          // searched from the content root and must be a Material TabLayout or one of the four
          // other recognized kinds; otherwise only a log line results.
          if (TabTracker.getInstance().isTabPresentInView(activity)) {
            lastTracker = "TabTracker"

            val rootView = activity.findViewById<View>(android.R.id.content)
            val tabLayout = TabTracker.getInstance().findTabLayout(rootView)
            Log.d("gettab", "trackCurrentScreen: ${tabLayout}")
            if (tabLayout != null) {
              if (tabLayout is TabLayout) {
                TabTracker.getInstance()
                  .setupMaterialTabLayout(activity, tabLayout)
              } else if (TabTracker.getInstance().isSmartTabLayout(tabLayout) ||
                TabTracker.getInstance().isMagicIndicator(tabLayout) ||
                TabTracker.getInstance().isPagerTabStrip(tabLayout) ||
                TabTracker.getInstance().isPagerTitleStrip(tabLayout)
              ) {
                TabTracker.getInstance().setupTabLayoutTracking(activity, tabLayout)
              } else {
                Log.d("CustomTabTracker", "No recognized tab layout found.")
              }
            }
            Log.d("getDataForeground", "🟦 TabShow")
          }
          Log.d(TAG, "✅ Foreground Tab entry logged")
        }

        "DialogTracker" -> {
          // The dialog entry is resent only when skipDialogEntry is set, with bgDialogName used
          // for both name arguments. The flag stays set, so the following onActivityResumed also
          // returns early and clears it.
          if (skipDialogEntry) {
            ActivityTrack.getInstance().lastActivityName = null

            SetAnalytics.getInstance()!!.autoSetDialogEvent(
              DialogTrack.getInstance().bgDialogName!!,
              DialogTrack.getInstance().bgDialogName!!, activity
            )
          } else {
            Log.d(TAG, "onAppForeground: $lastTracker")

          }
        }

        "DrawerTracker" -> {
          // Only an open drawer is replayed: lastEvent is cleared first, and backGroundDrawerEvent
          // must be non-null. A closed drawer sends nothing here.
          if (DrawerTracker.getInstance().isDrawerOpen) {
            Log.d(TAG, "onAppForeground: ")
            DrawerTracker.getInstance().lastEvent = null
            ActivityTrack.getInstance().lastActivityName = null
            SetAnalytics.getInstance()!!
              .autoSetDrawerEvent(activity, backGroundDrawerEvent!!)
            Log.d(TAG, "→ sendDrawerEntryShown (Drawer)")
          } else {
            Log.d(TAG, "onAppForeground: DrawerTracker")

          }

        }

        else -> {
          // Activity screens replay through Compose tracking when a Compose view is present, and
          // through ActivityTrack otherwise.
          Log.d(TAG, "onAppForeground: ActivityTrack")
          if (ComposeScreenEntryManager.isComposeEnvironmentAvailable() &&
            ComposeScreenEntryManager.isComposeViewPresent(activity)
          ) {
            ComposeActivityTrack.autoTrackComposeScreen(activity)
          } else {
            ActivityTrack.getInstance().autoActivityTrack(activity)
          }
          Log.d(TAG, "→ sendScreenEvent (Activity only)")
          Log.d(TAG, "⏩ Skipping Activity screen log here to avoid duplicate")
        }
      }
    }
  }

  /**
   * Judges by the simple class name of the fragment view's direct parent, ignoring case. A parent
   * named TabHost or TableLayout matches "Tab", while FrameLayout gives false. A fragment without
   * a view, or whose parent is not a ViewGroup, also gives false.
   */
  fun isInTabContainer(fragment: Fragment): Boolean {
    val view = fragment.view
    val parent = view?.parent
    val parentType = parent?.javaClass?.simpleName ?: "null"

    Log.d("TabCheck", "Fragment: ${fragment.javaClass.simpleName}, Parent: $parentType")

    return parent is ViewGroup && (
        parentType.contains("ViewPager", true) ||
            parentType.contains("Tab", true) ||
            parentType.contains("RecyclerView", true)
        )
  }

  /**
   * Checks fragments from last to first and descends into the first visible one, returning its
   * deepest visible child or the fragment itself. An empty list, or a list with no visible
   * fragment, gives null. Example: with [A, B] both visible and B holding a visible child C, the
   * result is C, and A is never examined.
   */
  fun findDeepVisibleFragment(fragments: List<Fragment>): Fragment? {
    for (fragment in fragments.reversed()) {
      if (fragment.isVisible) {
        val childFragments = fragment.childFragmentManager.fragments
        return findDeepVisibleFragment(childFragments) ?: fragment
      }
    }
    return null
  }

  /**
   * Runs logBlock unless the same key was logged less than 1500 ms ago; the time is updated only
   * when a log happens. Example: "Home" is logged at 0 ms, skipped at 1,000 ms and logged again at
   * 1,600 ms, while "Cart" is logged at any time.
   */
  fun logScreenOnce(screenKey: String, logBlock: () -> Unit) {
    val now = System.currentTimeMillis()
    val shouldLog = lastScreenKey != screenKey || now - lastScreenTime > 1500
    if (shouldLog) {
      logBlock()
      lastScreenKey = screenKey
      lastScreenTime = now
    } else {
      Log.d(TAG, "⏩ Skipping duplicate screen (timed): $screenKey")
    }
  }

  /**
   * Registers this object for activity callbacks and process lifecycle events, keeps
   * captureScreenShot only for debuggable builds, and resolves the launcher activity for splash
   * timing; tracking starts only once this has run.
   */
  fun initialize(application: Application, captureScreenShot: Boolean) {
    Log.d("MainAllActivityCall", "initialize: AppLifeObserve")
    AllScreenTracker.application = application
    AllScreenTracker.captureScreenShot = captureScreenShot
    if (!utils.isDebuggable(application)) AllScreenTracker.captureScreenShot = false

    application.registerActivityLifecycleCallbacks(this)
    ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    // Detect launcher activity
    val pm = application.packageManager
    val launcherIntent = Intent(Intent.ACTION_MAIN, null).apply {
      addCategory(Intent.CATEGORY_LAUNCHER)
      setPackage(application.packageName)
    }
    val resolveInfo = pm.resolveActivity(launcherIntent, 0)
    // If no launcher activity resolves, toString() on the null name gives the text "null" instead
    // of throwing, so the lateinit field is set either way.
    launchActivityName = resolveInfo?.activityInfo?.name.toString()

  }

  /**
   * Reports the newly reached screen through ComposeScreenEntryManager, then starts drawer
   * monitoring on the same activity.
   */
  fun forwardTrack(activity: Activity) {
    ComposeScreenEntryManager.trackCurrentScreen(activity)
    DrawerTracker.getInstance().startMonitoringDrawer(activity)
  }


}
