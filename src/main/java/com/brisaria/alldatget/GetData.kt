/*
 * Works out a readable screen name for an activity, a Compose screen or a fragment by searching
 * its view hierarchy. Each getScreenTitle entry point tries sources in a fixed order: the action
 * bar title, then text under a toolbar-like view, then the selected bottom navigation item, and
 * finally a label or class name. The helpers are stateless recursive or queue-based walks that
 * return the first non-blank hit, so the result depends on child order. TextView text is swapped
 * for its English string when the view's tag names a string resource.
 */
package com.brisaria.alldatget

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.util.Locale

object GetData {

    /**
     * Uses the first non-blank contentDescription anywhere under the content view as the Compose
     * title, or the activity's simple class name when there is none.
     */
    fun getScreenTitleCompose(activity: Activity): String {
        val composeTitle = findTopAppBarText(activity)
        if (!composeTitle.isNullOrBlank()) {
            Log.d("screenTitle", "Compose title found: $composeTitle")
            return composeTitle
        }
        return activity.javaClass.simpleName
    }

    fun getScreenTitleActivity(activity: Activity): String {
        // AppCompat activities expose their bar through supportActionBar and plain activities
        // through actionBar; either may be null.
        val actionBarTitle = if (activity is AppCompatActivity) {
            activity.supportActionBar?.title?.toString()
        } else {
            activity.actionBar?.title?.toString()
        }
        if (!actionBarTitle.isNullOrBlank()) return actionBarTitle

        // android.R.id.content holds the activity's own layout, so the searches below do not walk
        // the window decor.
        val rootView = activity.findViewById<View>(android.R.id.content)

        rootView?.let { view ->
            val toolbarTitle = findToolbarTitle(view, activity)
            if (!toolbarTitle.isNullOrBlank()) return toolbarTitle

            var bottomNavTitle = findBottomNavTitle(view)
            if (!bottomNavTitle.isNullOrBlank()) return bottomNavTitle

            Log.d("bottomNavTitle", "getScreenTitleActivity: $bottomNavTitle")

            if(!toolbarTitle.isNullOrBlank()){
                Log.d("allName", "getScreenTitleActivity: toolbarTitle")

                val firstVisibleText = findFirstVisibleTextView(rootView, activity)

                if (!firstVisibleText.isNullOrBlank()) return firstVisibleText
            }else if(!bottomNavTitle.isNullOrBlank()){
                Log.d("allName", "getScreenTitleActivity: bottomNavTitle")

                bottomNavTitle = findBottomNavTitle(view)

                if (!bottomNavTitle.isNullOrBlank()) return bottomNavTitle
            }else{
                Log.d("allName", "getScreenTitleActivity: ${activity::class.java.simpleName}")

                // Falls through to the activity's title, then its class name.
                return@let
            }

        }

        // activity.title defaults to the manifest label unless the activity set its own; a blank
        // one falls through to the class name.
        val manifestLabel = activity.title?.toString()

        if (!manifestLabel.isNullOrBlank()) return manifestLabel

        Log.d("allName", "getScreenTitleActivity123: ${activity::class.java.simpleName}")
        return activity::class.java.simpleName
    }

    /**
     * lifecycleOwner chooses which view tree is searched. The fragment only supplies the activity
     * for the action bar and English lookups, and the class-name fallback.
     */
    fun getScreenTitleFragment(fragment: Fragment, lifecycleOwner: Any): String {
        val activity = fragment.activity ?: return fragment::class.java.simpleName

        val actionBarTitle =
            (activity as? AppCompatActivity)?.supportActionBar?.title?.toString()
        if (!actionBarTitle.isNullOrBlank()) return actionBarTitle

        // If the owner is a Fragment whose view is null, the activity's content view is searched
        // instead; any other owner type leaves nothing to search.
        val rootView = when (lifecycleOwner) {
            is Fragment -> lifecycleOwner.view ?: lifecycleOwner.activity?.findViewById<View>(android.R.id.content)
            is Activity -> lifecycleOwner.findViewById<View>(android.R.id.content)
            else -> null
        }

        rootView?.let { view ->
            val toolbarTitle = findToolbarTitle(view, activity)
            if (!toolbarTitle.isNullOrBlank()) return toolbarTitle

            val bottomNavTitle = findBottomNavTitle(view)
            if (!bottomNavTitle.isNullOrBlank()) return bottomNavTitle

            // A custom tab row is tried only after the toolbar and bottom navigation searches
            // return nothing.
            findCustomTabLayout(view)?.let {
                val selectedTabTitle = findSelectedTabTitleFromContainer(it)
                if (!selectedTabTitle.isNullOrBlank()) return selectedTabTitle
            }
        }

        return fragment::class.java.simpleName
    }

    /**
     * Breadth-first, so the shallowest qualifying container wins, and earlier siblings are
     * examined first.
     */
    fun findCustomTabLayout(root: View): ViewGroup? {
        val queue = ArrayDeque<View>()
        queue.add(root)

        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()

            // continue drops the view together with its whole subtree, because children are only
            // enqueued further down.
            if (TabTracker.getInstance().isToolbar(view)) continue

            val className = view::class.java.name
            // Material components, bottom navigation and tab layouts are skipped with their
            // subtrees, so standard tab bars never count as custom ones.
            if (className.startsWith("com.google.android.material") ||
                className.contains("BottomNavigation") ||
                className.contains("TabLayout")) {
                continue
            }

            // For example, a LinearLayout with three clickable direct children is returned at
            // once, and its children are not looked at.
            if (view is ViewGroup && view.childCount >= 2) {
                var clickableCount = 0
                for (i in 0 until view.childCount) {
                    if (view.getChildAt(i).isClickable) {
                        clickableCount++
                    }
                }

                if (clickableCount >= 2) {
                    Log.d("SDKTab", "✅ Custom TabLayout Detected: ${view::class.java.name}")
                    return view
                }
            }

            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    queue.add(view.getChildAt(i))
                }
            }
        }

        return null
    }



    /**
     * Takes the first selected or activated direct child that yields text. A selected tab without
     * text does not end the loop, so later selected tabs are still tried.
     */
    fun findSelectedTabTitleFromContainer(container: ViewGroup): String? {
        for (i in 0 until container.childCount) {
            val tabView = container.getChildAt(i)

            if (tabView.isSelected || tabView.isActivated) {
                // Tab is a container: take the first non-blank TextView child
                if (tabView is ViewGroup) {
                    for (j in 0 until tabView.childCount) {
                        val child = tabView.getChildAt(j)
                        if (child is TextView && !child.text.isNullOrBlank()) {
                            return child.text.toString()
                        }
                    }
                } else if (tabView is TextView && !tabView.text.isNullOrBlank()) {
                    return tabView.text.toString()
                }
            }
        }

        return null
    }


    /**
     * Depth-first. For a toolbar-like ViewGroup, its children are first searched for visible text;
     * if none is found, the same children are walked again as ordinary views.
     */
    fun findToolbarTitle(view: View?, activity: Activity): String? {
        if (view == null) return null

        val viewName = view::class.java.name

        // The case-insensitive "toolbar" check already covers both class names above it, so any
        // class whose name contains toolbar qualifies.
        val isToolbar = viewName.contains("androidx.appcompat.widget.Toolbar", true) ||
                viewName.contains("com.google.android.material.appbar.MaterialToolbar", true) ||
                viewName.contains("toolbar", true) ||
                isLikelyCustomToolbar(view)

        if (isToolbar && view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val child = view.getChildAt(i)
                val extracted = findFirstVisibleTextView(child, activity)
                if (!extracted.isNullOrBlank()) return extracted
            }
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findToolbarTitle(view.getChildAt(i), activity)
                if (!result.isNullOrBlank()) return result
            }
        }

        return null
    }

    /**
     * Pre-order: a view is tested before its children, and children are taken in index order. Only
     * the view's own visibility is checked, not that of its parents.
     */
    fun findFirstVisibleTextView(view: View?, activity: Activity): String? {
        if (view == null) return null

        if (view is TextView && view.visibility == View.VISIBLE && !view.text.isNullOrBlank()) {

            // The tag's English string takes priority over the displayed text, so the title does
            // not depend on the device locale.
            val englishText = getEnglishText(view, activity)

            if(!englishText.isNullOrBlank()){
                return englishText
            }

            return view.text.toString()
        }

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findFirstVisibleTextView(view.getChildAt(i), activity)
                if (!result.isNullOrBlank()) return result
            }
        }

        return null
    }

    fun findBottomNavTitle(view: View): String? {
        // A hidden BottomNavigationView is not read, but the search still goes on into its
        // children like any other ViewGroup.
        if (view is BottomNavigationView && view.visibility == View.VISIBLE) {
            val selectedItemId = view.selectedItemId
            // findItem gives null when no menu item has the selected id, so the result is null
            // rather than an exception.
            val menuItem = view.menu.findItem(selectedItemId)
            return menuItem?.title?.toString()
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val res = findBottomNavTitle(view.getChildAt(i))
                if (!res.isNullOrBlank()) return res
            }
        }
        return null
    }


    fun findTopAppBarText(activity: Activity): String? {
        val root = activity.findViewById<View>(android.R.id.content)
        return findFirstContentDescriptionRecursively(root)
    }

    /**
     * Gets the visible Fragment if any, otherwise returns the activity class name.
     */
    fun getVisibleFragmentOrFallback(activity: Activity): String {
        if (activity is FragmentActivity) {
            val fragments = activity.supportFragmentManager.fragments
            // Only fragments added to this manager are checked, not child fragments, and the first
            // visible one in list order wins.
            val visibleFragment = fragments.firstOrNull { it.isVisible }
            return visibleFragment?.javaClass?.simpleName ?: activity.javaClass.simpleName
        }
        return activity.javaClass.simpleName
    }

    fun isLikelyCustomToolbar(view: View): Boolean {
        // Lowercasing with Locale.ROOT keeps the match independent of the device locale.
        val className = view::class.java.name.lowercase(Locale.ROOT)
        if (className.contains("toolbar")) return true

        try {
            // NO_ID has no resource entry, so it is rejected before the lookup.
            if (view.id == View.NO_ID) return false
            // Ids created at runtime have no entry and throw NotFoundException, which is treated
            // as not a toolbar.
            val resourceName = view.resources.getResourceEntryName(view.id).lowercase(Locale.ROOT)
            return resourceName.contains("toolbar")
        } catch (e: Resources.NotFoundException) {
            return false
        }
    }

    fun getEnglishText(view: TextView,activity: Activity): String? {

        val tag = view.tag

        Log.d("tag1", "getEnglishText:tag1: $tag tag: ${tag}")

        if (tag is String) {
            // The tag is read as a string resource name: a tag of "home_title" resolves
            // R.string.home_title, and getIdentifier returns 0 when no such resource exists.
            val stringId = activity.resources.getIdentifier(tag, "string", activity.packageName)
            if (stringId != 0) {
                val englishContext = getEnglishContext(activity)
                return englishContext.getString(stringId)
            }
        }
        return null
    }

    fun getEnglishContext(base: Context): Context {
        // The current configuration is copied so that other qualifiers stay unchanged and only the
        // locale is switched. Strings with no English variant resolve to the default values.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale.ENGLISH)
        return base.createConfigurationContext(config)
    }


    // Returns the first non-blank contentDescription found in the view tree
    fun findFirstContentDescriptionRecursively(view: View?): String? {
        if (view == null) return null

        val desc = view.contentDescription?.toString()
        // A parent's description wins over its children's, so a root with a description hides
        // everything below it.
        if (!desc.isNullOrBlank()) return desc

        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                val result = findFirstContentDescriptionRecursively(view.getChildAt(i))
                if (!result.isNullOrBlank()) return result
            }
        }

        return null
    }
}
