/*
 * Detects tab-style widgets in an activity's view tree and hooks their selection callbacks so tab
 * switches become analytics events. Detection walks the hierarchy breadth-first, skips toolbars,
 * and recognizes Material TabLayout, SmartTabLayout, MagicIndicator and the ViewPager strips by
 * class, with reflection keeping the optional libraries optional. setupTabLayoutTracking finds the
 * pager, its adapter and getPageTitle, then attaches a ViewPager listener, ViewPager2 callback or
 * SmartTabLayout click proxy that calls SetAnalytics.autoSetTabEvent. A shared instance holds the
 * last tab position, and sendTabEventInternal turns a tab into a back event or a queued
 * tabInfo/appForeground event, optionally followed by a screenshot.
 */
package com.brisaria.alldatget

import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.brisaria.AppLifeObserve
import com.brisaria.alldatget.AllScreenTracker.captureScreenShot
import com.brisaria.alldatget.AllScreenTracker.isAppInForeground
import com.brisaria.alldatget.AllScreenTracker.previousActivity
import com.brisaria.event.SetAnalytics
import com.brisaria.socket.RequestQueue

import java.lang.reflect.Method
import java.lang.reflect.Proxy

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONObject

/**
 * Used as a process-wide singleton through getInstance, so tabPosition is shared by every listener
 * this class installs across all activities.
 */
class TabTracker {
      /**
       * Zero-based index of the most recently selected or initially shown tab, overwritten by
       * every listener and by sendTabEventInternal before an event is sent.
       */
      var tabPosition = 0
      val TAG = "TabTracker"
      var lastTabScreenKey: String? = null

      /**
       * True when the view is one of the five recognized tab widgets; the two strip checks match
       * exact class names, so subclasses of PagerTabStrip or PagerTitleStrip are not recognized.
       */
      fun isAnySupportedTabLayout(view: View): Boolean {
            return view is TabLayout || isSmartTabLayout(view) || isMagicIndicator(view) ||
                    isPagerTabStrip(view) || isPagerTitleStrip(view)
      }

      /**
       * Rebuilds the tag that FragmentPagerAdapter gives its fragments, for example pager id 7 and
       * position 1 give "android:switcher:7:1". Returns null for a non-FragmentActivity or when no
       * fragment carries that tag.
       */
      fun getFragmentByTabPosition(position: Int, activity: Activity,viewPagerId:Int): Fragment? {
            val tag = "android:switcher:$viewPagerId:$position"
            return if (activity is FragmentActivity) {
                  activity.supportFragmentManager.findFragmentByTag(tag)
            } else null
      }


      /**
       * Class.forName runs on every call; when the SmartTabLayout library is not on the classpath
       * the ClassNotFoundException is turned into false instead of failing.
       */
      fun isSmartTabLayout(view: View): Boolean {
            return try {
                  val clazz = Class.forName("com.ogaclejapan.smarttablayout.SmartTabLayout")
                  clazz.isInstance(view)
            } catch (e: ClassNotFoundException) {
                  false
            }
      }

      /**
       * Same optional-library check as isSmartTabLayout, for MagicIndicator; a missing class gives
       * false.
       */
      fun isMagicIndicator(view: View): Boolean {
            return try {
                  val clazz = Class.forName("net.lucode.hackware.magicindicator.MagicIndicator")
                  clazz.isInstance(view)
            } catch (e: ClassNotFoundException) {
                  false
            }
      }

      /**
       * Exact name comparison, so this is false for PagerTitleStrip even though PagerTabStrip
       * derives from it, which keeps the two checks distinct.
       */
      fun isPagerTabStrip(view: View): Boolean {
            return view.javaClass.name == "androidx.viewpager.widget.PagerTabStrip"
      }

      fun isPagerTitleStrip(view: View): Boolean {
            return view.javaClass.name == "androidx.viewpager.widget.PagerTitleStrip"
      }

      companion object {
            /**
             * Volatile so a thread that reads a non-null instance outside the lock also sees it
             * fully constructed.
             */
            @Volatile
            private var instance: TabTracker? = null
            /**
             * Double-checked locking: the second null check inside synchronized stops two threads
             * that both saw null from creating separate instances.
             */
            @JvmStatic
            fun getInstance(): TabTracker = instance ?: synchronized(this) {
                  instance ?: TabTracker().also { instance = it }
            }
      }


      /**
       * Searches from the activity's content frame, so widgets outside android.R.id.content, such
       * as a window-level action bar, are not seen.
       */
      fun isTabPresentInView(activity: Activity): Boolean {
            val rootView: ViewGroup = activity.findViewById(android.R.id.content)
            Log.d("isTabPresentInView", "isTabPresentInView: ${findTabLayout(rootView)}");
            // Root view ke andar traverse karke kisi bhi TabLayout ko find karega
            return findTabLayout(rootView) != null
      }


      /**
       * A null or plain View gives 0. For any ViewGroup that is not a TabLayout the direct child
       * count is used, so a layout that wraps its tabs in one container reports 1.
       */
      fun getTabCount(view: View?): Int {
            return when (view) {
                  is TabLayout -> view.tabCount
                  is ViewGroup -> view.childCount  // handles SmartTabLayout, MagicIndicator, etc.
                  else -> 0
            }
      }

      /**
       * Checks run from the most specific to the loosest: two known toolbar class names, then any
       * class name containing "toolbar" or "actionbar", then the view's tag.
       */
      fun isToolbar(view: View): Boolean {
            val className = view.javaClass.name

            // ✅ Appcompat or Material toolbar
            if (className.equals("androidx.appcompat.widget.Toolbar", ignoreCase = true) ||
                  className.equals("com.google.android.material.appbar.MaterialToolbar", ignoreCase = true)
            ) return true

            // ✅ contains "toolbar" or "actionbar" in class name
            if (className.contains("toolbar", ignoreCase = true) ||
                  className.contains("actionbar", ignoreCase = true)
            ) return true

            // ✅ handle custom toolbar using tag heuristics
            return isLikelyCustomToolbar(view)
      }

      /**
       * A view without a tag is never treated as a custom toolbar; otherwise any tag whose string
       * form contains "toolbar", case-insensitive, counts.
       */
      private fun isLikelyCustomToolbar(view: View): Boolean {
            val tag = view.tag?.toString() ?: return false
            return tag.contains("toolbar", ignoreCase = true)
      }

      /**
       * Breadth-first search, so the shallowest supported tab widget wins, and among siblings the
       * one with the lowest child index wins. Returns null when none is found.
       */
      fun findTabLayout(root: View): View? {
            val queue = ArrayDeque<View>()
            queue.add(root)

            while (queue.isNotEmpty()) {
                  val current = queue.removeFirst()

                  // A toolbar's children are never enqueued, so a tab widget placed inside a
                  // toolbar is never found by this search.
                  if (isToolbar(current)) continue // skip toolbar views

                  // Tested before descending, so a match's own children are not examined further.
                  if (isAnySupportedTabLayout(current)) return current

                  if (current is ViewGroup) {
                        for (i in 0 until current.childCount) {
                              queue.add(current.getChildAt(i))
                        }
                  }
            }

            return null
      }

      /**
       * Builds and routes one tab event. The foreground flag is checked first and cleared, so only
       * the first tab event after returning to the foreground is labelled appForeground. After
       * either branch the tab, activity and fragment are stored in AllScreenTracker.
       */
      fun sendTabEventInternal(
            tabName: String,
            tabIndex: Int,
            screenClass: Activity,
            fragmentClass: Fragment?,
            mode: String
      ) {
            val tabfragmentFullName = FragmentTrack.getInstance().tabFragmentFullName
            Log.d("logTrack","sendTabEventShow: TabTrack: $tabfragmentFullName")

            // Assigned exactly once in the if/else below; it becomes the event name passed to
            // RequestQueue and to the screenshot call.
            val screenInfoName: String
            if (isAppInForeground){
                  isAppInForeground = false
                  screenInfoName = "appForeground"
                  Log.d("tabInfo", "setActivityEvent:foregroundEvent: $screenInfoName")
            }else{
                  screenInfoName = "tabInfo"
                  Log.d("tabInfo", "setActivityEvent:ScreenInfo: $screenInfoName")
            }
            // Stored before the back check so the position is current whichever branch runs.
            tabPosition = tabIndex
            // The back flag is consumed here, so only the first tab event after a back press
            // becomes a back event. previousActivity!! throws if it is still null at that
            // point.
            if (BackTrack.getInstance().OnTabBack){
                  Log.d("BackEvent", "sendTabEventShow: TabBackEvent")
                  Log.d("OnBackEvent", "sendTabEventShow: TabBack: ${BackTrack.getInstance().OnTabBack}")
                  BackTrack.getInstance().OnTabBack  = false
                  // Clears the foreground flag on the back path as well, so a later tab event is
                  // not labelled appForeground.
                  isAppInForeground = false
                  SetAnalytics.getInstance().autoSetBackEvent("",
                        screenClass,
                        previousActivity!!,
                        fragmentClass,
                        tabName,
                        "TabTracker")
            }else{
                  Log.d("CustomTabTracker111111", "Tab Selected: $tabName Fragment: $fragmentClass")

                  // A blank tab name falls back to the activity's simple class name, for example
                  // an empty title on MainActivity gives "MainActivity".
                  val screenTitleName = if (tabName.isBlank()) screenClass.javaClass.simpleName else tabName
                  val eventProperties = JSONObject().apply {
                        put("tabName",screenTitleName)
                        // The index is sent as a string with a prefix, so index 2 becomes "tab_2".
                        put("tabIndex", "tab_" + tabIndex)
                        put("screenClass", screenClass.javaClass.name)
                        // fragmentClass is only added when present, so events without a fragment
                        // carry three keys instead of four.
                        if (fragmentClass!=null)put("fragmentClass", fragmentClass.javaClass.name)
                  }
                  // The mode argument is passed through unchanged; this class does not inspect it.
                  RequestQueue.getInstance().addEvent(screenInfoName,eventProperties,mode)

                  // Screenshots are taken on the main thread after a 300 ms delay, giving the
                  // newly selected tab time to draw; the scope is created per call and is not
                  // cancelled with the activity.
                  if (captureScreenShot) {
                        CoroutineScope(Dispatchers.Main).launch {
                              delay(300)
                              AppLifeObserve.getInstance().CaptureImage(screenClass,screenTitleName,screenInfoName,eventProperties)
                        }
                  }
            }
            // These four fields are written on both the back and the normal path, so
            // AllScreenTracker always reflects the last tab event.
            AllScreenTracker.backGroundActivity = screenClass
            AllScreenTracker.lastTracker = "TabTracker"
            AllScreenTracker.backGroundTabEvent = tabName
            AllScreenTracker.backGroundFragmentName = fragmentClass
      }

      /**
       * Entry point for non-Material tab widgets. It needs a ViewPager or ViewPager2 somewhere in
       * the window and a non-null adapter, otherwise it returns without attaching anything. Any
       * reflection failure is caught by the outer handler and only logged.
       */
      fun setupTabLayoutTracking(activity: Activity, view: View) {
            try {
                  var getPageTitleMethod: Method?
                  Log.d(TAG, "setupTabLayoutTracking: ${view.javaClass.name}")

                  // Searches from the window's root rather than from the tab widget, because the
                  // pager is usually a sibling of the indicator and not its child.
                  val rootView = view.rootView
                  if (rootView is ViewGroup) {
                        // Returns the first pager found breadth-first, so with several pagers in a
                        // window the shallowest one is tracked.
                        val viewPager = findViewPagerViaReflection(rootView) ?: return
                        val adapter = viewPager.javaClass
                              .getMethod("getAdapter")
                              .invoke(viewPager) ?: return

                        // getPageTitle is looked up with a primitive int parameter; an adapter
                        // without it leaves this null and callers fall back to generic titles.
                        getPageTitleMethod = try {
                              adapter.javaClass.getMethod(
                                    "getPageTitle", Int::class.javaPrimitiveType
                              )
                        } catch (e: NoSuchMethodException) {
                              null
                        }
                        val tabfragmentFullName = FragmentTrack.getInstance().tabFragmentFullName
                        Log.d(TAG, "setupTabLayoutTracking tabfragmentFullName: $tabfragmentFullName")
                        // Dispatches on the exact class name, so subclasses, and Material
                        // TabLayout which is set up by setupMaterialTabLayout, fall to the else
                        // branch and only log a warning.
                        when (view.javaClass.name) {
                              "androidx.viewpager.widget.PagerTabStrip" -> {
                                    setupViewPagerPageChangeListener(
                                          activity, viewPager, adapter, getPageTitleMethod, view,tabfragmentFullName
                                    )
                                    Log.d("CustomTabTracker", "PagerTabStrip initialized")
                              }

                              "net.lucode.hackware.magicindicator.MagicIndicator" -> {
                                    // MagicIndicator just shows tabs, but navigation comes from ViewPager(2)

                                    // Hook ViewPager/ViewPager2 listener once
                                    val viewPagerClass = viewPager.javaClass.name
                                    // The pager type is decided by class name text: any name
                                    // containing "ViewPager2" takes the ViewPager2 callback path.
                                    if (viewPagerClass.contains("ViewPager2")) {
                                          setupViewPager2PageChangeListener(
                                                activity, viewPager, adapter, getPageTitleMethod, tabfragmentFullName
                                          )
                                    } else {
                                          setupViewPagerPageChangeListener(
                                                activity, viewPager, adapter, getPageTitleMethod, view, tabfragmentFullName
                                          )
                                    }

                                    // ✅ Fire initial event for MagicIndicator
                                    view.postDelayed({
                                          // Runs 200 ms after posting so the pager has laid out
                                          // and getCurrentItem reflects the restored or default
                                          // page.
                                          try {
                                                val getCurrentItemMethod = viewPager.javaClass.getMethod("getCurrentItem")
                                                // A non-Int result from getCurrentItem is treated as
                                                // page 0.
                                                val initialIndex = getCurrentItemMethod.invoke(viewPager) as? Int ?: 0
                                                // With no getPageTitle or a null title the name is
                                                // one-based, so index 0 becomes "Tab 1".
                                                val initialTitle = getPageTitleMethod?.invoke(adapter, initialIndex)?.toString()
                                                      ?: "Tab ${initialIndex + 1}"
                                                tabPosition = initialIndex
                                                SetAnalytics.getInstance().autoSetTabEvent(initialTitle, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                                                Log.d("TabTracker", "✅ Initial MagicIndicator tab fired: $initialTitle")
                                          } catch (e: Exception) {
                                                Log.e("TabTracker", "❌ MagicIndicator initial tab error: ${e.message}")
                                          }
                                    }, 200)
                              }

                              "androidx.viewpager.widget.PagerTitleStrip" -> {
                                    setupViewPagerPageChangeListener(
                                          activity, viewPager, adapter, getPageTitleMethod, view, tabfragmentFullName
                                    )
                                    Log.d("CustomTabTracker", "PagerTitleStrip initialized")
                              }

                              "com.ogaclejapan.smarttablayout.SmartTabLayout" -> {
                                    // Reflection based setup for SmartTabLayout
                                    val tabLayoutClass = Class.forName(view.javaClass.name)
                                    // The nested listener interface is loaded by its binary name
                                    // with '$'; if the library is absent this throws and the outer
                                    // catch logs the failure.
                                    val listenerInterface = Class.forName(
                                          "com.ogaclejapan.smarttablayout.SmartTabLayout\$OnTabClickListener"
                                    )
                                    val setOnTabClickListenerMethod = tabLayoutClass.getMethod(
                                          "setOnTabClickListener", listenerInterface
                                    )

                                    // Falls back to null when the id cannot be read, which later
                                    // skips fragment lookup but still sends the event.
                                    val viewPagerId = try {
                                          tabLayoutClass.getMethod("getId").invoke(viewPager) as? Int
                                    } catch (e: Exception) { null }

                                    // A dynamic proxy implements the library's listener interface
                                    // without compiling against it; only onTabClicked with at
                                    // least one argument is acted on.
                                    val listener = Proxy.newProxyInstance(
                                          tabLayoutClass.classLoader,
                                          arrayOf(listenerInterface)
                                    ) { _, method, args ->
                                          if (method.name == "onTabClicked" && args!!.isNotEmpty()) {
                                                // The first argument of onTabClicked is read as the
                                                // clicked tab's zero-based position.
                                                val position = args[0] as Int
                                                tabPosition = position
                                                val tabTitle = getPageTitleMethod?.invoke(adapter, position)?.toString()
                                                      ?: "Unknown"
                                                // The fragment found by tag is stored in
                                                // FragmentTrack before the event, so the event
                                                // carries the fragment of the clicked tab, or null
                                                // if none matched.
                                                if (viewPagerId != null){
                                                      val currentFragment =  getFragmentByTabPosition(position, activity,viewPagerId)
                                                      FragmentTrack.getInstance().tabFragmentFullName = currentFragment
                                                }

                                                SetAnalytics.getInstance().autoSetTabEvent(
                                                      tabTitle,
                                                      tabPosition,
                                                      activity,
                                                      FragmentTrack.getInstance().tabFragmentFullName
                                                )
                                          }
                                          // Every proxied method, onTabClicked included, returns
                                          // null.
                                          null
                                    }

                                    // Installing the click listener replaces any single click
                                    // listener the app had set on the SmartTabLayout through the
                                    // same setter.
                                    setOnTabClickListenerMethod.invoke(view, listener)
                                    // The page change listener is attached too, so swipes that
                                    // change the page are reported, not just clicks.
                                    setupViewPagerPageChangeListener(activity, viewPager, adapter, getPageTitleMethod, view,tabfragmentFullName)
                                    Log.d("CustomTabTracker", "SmartTabLayout initialized")
                              }

                              else -> {
                                    Log.w(
                                          "CustomTabTracker",
                                          "Unsupported tab layout type: ${view.javaClass.name}"
                                    )
                              }
                        }
                  }
            } catch (e: Exception) {
                  Log.e(
                        "CustomTabTracker",
                        "Failed to init tab layout (${view.javaClass.name}): ${e.message}"
                  )
            }
      }

      /**
       * Matches only the exact ViewPager and ViewPager2 class names, so a subclass of either is
       * not found and tracking is not set up.
       */
      private fun findViewPagerViaReflection(root: ViewGroup): View? {
            val queue = ArrayDeque<View>()
            queue.add(root)
            while (queue.isNotEmpty()) {
                  val current = queue.removeFirst()
                  val cls = current.javaClass.name
                  // Both pager types are accepted here; the caller decides which listener style to
                  // use.
                  if (cls == "androidx.viewpager.widget.ViewPager" || cls == "androidx.viewpager2.widget.ViewPager2") {
                        return current
                  }
                  if (current is ViewGroup) {
                        for (i in 0 until current.childCount) {
                              queue.add(current.getChildAt(i))
                        }
                  }
            }
            return null
      }

      /**
       * Attaches a reflective OnPageChangeListener that reports each selected page, then posts one
       * report for the page showing at setup. Errors during setup are logged and nothing is
       * attached.
       */
      private fun setupViewPagerPageChangeListener(
            activity: Activity, viewPager: Any, adapter: Any,
            getPageTitleMethod: Method?, view: View,fragmentClass : Fragment?
      ) {
            try {
                  // Methods are looked up on ViewPager itself, so calling them on an object that
                  // is not a ViewPager raises an exception that the catch below logs.
                  val viewPagerClass = Class.forName("androidx.viewpager.widget.ViewPager")
                  val listenerClass = ViewPager.OnPageChangeListener::class.java

                  // ✅ Get ViewPager ID for fragment tag reconstruction
                  val viewPagerId = try {
                        // The pager id is read once here and captured by the listener and the
                        // posted block for fragment tag reconstruction.
                        val idMethod = viewPagerClass.getMethod("getId")
                        idMethod.invoke(viewPager) as? Int
                  } catch (e: Exception) {
                        null
                  }

                  // ---------- Create proxy for OnPageChangeListener ----------
                  val pageChangeListener = Proxy.newProxyInstance(
                        viewPagerClass.classLoader,
                        arrayOf(listenerClass)
                  ) { _, method, args ->
                        if (method.name == "onPageSelected") {

                              // onPageScrolled and onPageScrollStateChanged also reach the proxy
                              // but are ignored by the name check.
                              if (args!!.isNotEmpty()) {
                                    val position = args[0] as Int
                                    tabPosition = position
                                    // A throwing or missing getPageTitle both fall back to the
                                    // one-based name, so position 2 gives "Tab 3".
                                    val title = try {
                                          getPageTitleMethod?.invoke(adapter, position)?.toString()
                                    } catch (e: Exception) {
                                          null
                                    } ?: "Tab ${position + 1}"


                                    // get currect fragment
                                    if (viewPagerId!=null){
                                          // FragmentTrack's fragment is overwritten before the
                                          // event is sent, so the event and later readers see the
                                          // fragment of the new page.
                                          val currentFragment =  getFragmentByTabPosition(position, activity,viewPagerId)
                                          FragmentTrack.getInstance().tabFragmentFullName = currentFragment
                                    }
                                    Log.d(TAG, "setupViewPagerPageChangeListener: ${FragmentTrack.getInstance().tabFragmentFullName}")
                                    SetAnalytics.getInstance()
                                          .autoSetTabEvent(title, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                              }
                        }
                        null
                  }

                  // Attach listener
                  val addListenerMethod = viewPagerClass.getMethod(
                        "addOnPageChangeListener", listenerClass
                  )
                  // Added rather than set, so existing page listeners on the pager keep working
                  // alongside this one.
                  addListenerMethod.invoke(viewPager, pageChangeListener)

                  // ---------- Initial page after layout ----------
                  view.post {
                        // Posted so it runs after the current layout pass, when getCurrentItem
                        // reflects the page actually shown; its errors are caught here because
                        // they happen after the outer try has returned.
                        try {
                              val getCurrentItemMethod =
                                    viewPagerClass.getMethod("getCurrentItem")
                              // A non-Int or null result is treated as page 0.
                              val currentItem = getCurrentItemMethod.invoke(viewPager) as? Int ?: 0
                              tabPosition = currentItem

                              val initialTitle = try {
                                    getPageTitleMethod?.invoke(adapter, currentItem)?.toString()
                              } catch (e: Exception) {
                                    null
                              } ?: "Tab ${currentItem + 1}"

                              if (viewPagerId!=null){
                                    val currentFragment =  getFragmentByTabPosition(currentItem, activity,viewPagerId)
                                    FragmentTrack.getInstance().tabFragmentFullName = currentFragment
                              }
                              Log.d(TAG, "setupViewPagerPageChangeListener1: ${FragmentTrack.getInstance().tabFragmentFullName}")
                              SetAnalytics.getInstance()
                                    .autoSetTabEvent(initialTitle, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                              Log.d("CustomTabTracker", "Initial tab fired: $initialTitle")
                        } catch (e: Exception) {
                              Log.e("CustomTabTracker", "Error in delayed initial event: ${e.message}")
                        }
                  }
            } catch (e: Exception) {
                  Log.e("CustomTabTracker", "Failed to set ViewPager page change listener: ${e.message}")
            }
      }



      private fun setupViewPager2PageChangeListener(
            activity: Activity, viewPager2: View, adapter: Any, getPageTitleMethod: Method?,fragmentClass : Fragment?
      ) {
            try {
                  // Every member is resolved before the callback is registered, so if ViewPager2
                  // is absent nothing is registered and the failure is only logged.
                  val viewPager2Class = Class.forName("androidx.viewpager2.widget.ViewPager2")
                  val getCurrentItemMethod = viewPager2Class.getMethod("getCurrentItem")

                  val callbackClass = Class.forName("androidx.viewpager2.widget.ViewPager2\$OnPageChangeCallback")
                  val registerMethod = viewPager2Class.getMethod("registerOnPageChangeCallback", callbackClass)

                  val viewPagerId = try {
                        val idMethod = viewPager2Class.getMethod("getId")
                        idMethod.invoke(viewPager2) as? Int
                  } catch (e: Exception) {
                        null
                  }

                  // OnPageChangeCallback is an abstract class, not an interface, so it is
                  // subclassed rather than proxied.
                  val callbackInstance = object : ViewPager2.OnPageChangeCallback() {
                        // Runs on each page selection, including programmatic setCurrentItem
                        // calls, and follows the same order as the ViewPager listener: position,
                        // title, fragment, then event.
                        override fun onPageSelected(position: Int) {
                              tabPosition = position
                              val tabTitle = try {
                                    getPageTitleMethod?.invoke(adapter, position)?.toString()
                              } catch (e: Exception) {
                                    null
                              } ?: "Tab ${position + 1}"

                              if (viewPagerId!=null){
                                    val currentFragment =  getFragmentByTabPosition(position, activity,viewPagerId)
                                    FragmentTrack.getInstance().tabFragmentFullName = currentFragment
                              }
                              Log.d(TAG, "setupViewPager2PageChangeListener: ${FragmentTrack.getInstance().tabFragmentFullName}")

                              SetAnalytics.getInstance().autoSetTabEvent(tabTitle, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                        }
                  }

                  // Registration goes through reflection on the pager object passed in, so a view
                  // that is not a ViewPager2 fails here and the catch logs it.
                  registerMethod.invoke(viewPager2, callbackInstance)

                  // Reports the starting page after layout; unlike the ViewPager version, errors
                  // thrown inside this posted block are not caught by the surrounding try.
                  viewPager2.post {
                        // A non-Int result from getCurrentItem is treated as page 0.
                        val currentItem = getCurrentItemMethod.invoke(viewPager2) as? Int ?: 0
                        tabPosition = currentItem
                        val initialTitle = getPageTitleMethod?.invoke(adapter, currentItem)?.toString()
                              ?: "Tab ${currentItem + 1}"

                              if (viewPagerId!=null){
                                    val currentFragment =  getFragmentByTabPosition(currentItem, activity,viewPagerId)
                                    FragmentTrack.getInstance().tabFragmentFullName = currentFragment
                              }
                              Log.d(TAG, "setupViewPager2PageChangeListener2: ${FragmentTrack.getInstance().tabFragmentFullName}")
                        SetAnalytics.getInstance().autoSetTabEvent(initialTitle, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                  }

            } catch (e: Exception) {
                  Log.e("TabTracker", "Error in setupViewPager2PageChangeListener: ${e.message}")
            }
      }

      /**
       * Uses the Material TabLayout listener API directly, without reflection. Events carry
       * whatever fragment FragmentTrack already holds, because this path never looks up a fragment
       * by position.
       */
      fun setupMaterialTabLayout(activity: Activity, tabLayout: TabLayout) {
            Log.d("CustomTabTracker", "Material TabLayout found")
            // Only onTabSelected reports; reselecting the current tab or leaving a tab sends
            // nothing.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                  override fun onTabSelected(tab: TabLayout.Tab) {
                        // A tab with no text, such as an icon-only tab, is reported as "Unknown".
                        val title = tab.text?.toString() ?: "Unknown"
                        tabPosition = tab.position
                        Log.d(TAG, "onTabSelected: $activity title: $title")
                        SetAnalytics.getInstance().autoSetTabEvent(title, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                        Log.d("sendDataShow", "onTabSelected: $activity title: $title")
                  }

                  override fun onTabUnselected(tab: TabLayout.Tab) {}
                  override fun onTabReselected(tab: TabLayout.Tab) {}
            })

            // ✅ Initial fire on activity open
            tabLayout.post {
                  // When no tab is selected, selectedTabPosition is -1 and getTabAt returns null,
                  // so no initial event is sent.
                  val initialTab = tabLayout.getTabAt(tabLayout.selectedTabPosition)
                  // A starting tab without text is skipped entirely here, unlike onTabSelected,
                  // which reports it as "Unknown".
                  initialTab?.text?.toString()?.let { title ->
                        tabPosition = tabLayout.selectedTabPosition
                        SetAnalytics.getInstance().autoSetTabEvent(title, tabPosition, activity, FragmentTrack.getInstance().tabFragmentFullName)
                  }
            }
      }


}
