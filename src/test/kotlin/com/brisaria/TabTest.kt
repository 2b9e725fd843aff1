/*
 * Checks the tabInfo events sent as the selected tab or page changes in three cases: a Material
 * TabLayout in MainActivity, a ViewPager titled by a PagerTabStrip, and a ViewPager2 under a
 * MagicIndicator. Each event carries the tab name, an index written as tab_ plus the zero-based
 * position, and the screen class. Fragment pages also carry their fragment class. Two host
 * activities are defined here for the pager cases. The last two test classes each run one sequence
 * that depends on the screen state left by earlier screens.
 */
package com.brisaria

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerTabStrip
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import androidx.viewpager2.widget.ViewPager2
import com.brisaria.example.MainActivity
import com.brisaria.example.PageFragment
import com.brisaria.example.R
import com.google.android.material.tabs.TabLayout
import net.lucode.hackware.magicindicator.MagicIndicator
import org.junit.Assert.assertEquals
import org.junit.Test

/** An app screen whose pages are titled by a PagerTabStrip rather than a TabLayout. */
class PagerStripActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Id 43 is how the tests find the pager to change its page.
        val pager = ViewPager(this).apply { id = 43 }
        // The strip is added as a child of the pager, where ViewPager takes it as a decor view;
        // its titles come from getPageTitle below.
        pager.addView(PagerTabStrip(this), ViewPager.LayoutParams().apply { height = ViewGroup.LayoutParams.WRAP_CONTENT })
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the shown page's fragment is resumed,
        // so each page change resumes one PageFragment.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            override fun getItem(position: Int) = PageFragment()
            // These titles, "Page 0" and "Page 1", are the tab names the tests wait for.
            override fun getPageTitle(position: Int) = "Page $position"
        }
        setContentView(pager)
    }
}

/** An app screen whose ViewPager2 pages are marked by a MagicIndicator. */
class MagicIndicatorActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Id 44 lets the test find the pager. Its pages are plain views that fill the pager, so
        // there are two positions to move between.
        val pager = ViewPager2(this).apply { id = 44 }
        pager.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 2
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
                View(parent.context).apply { layoutParams = ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT) }) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // The indicator sits above the pager and is given no titles. The pages are expected as
            // "Tab 1" and "Tab 2", numbered from one, while tabIndex counts from zero.
            addView(MagicIndicator(context))
            // Zero height with a weight of 1 gives the pager the space left under the indicator,
            // so its pages get laid out.
            addView(pager, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        })
    }
}

class TabTest : AppTest() {

    @Test
    fun selectedMaterialTabsAreSent() {
        val main = launch(MainActivity::class.java)
        val first = event("tabInfo").getJSONObject("properties")
        assertEquals("Home tab_0 ${MainActivity::class.java.name}",
            listOf("tabName", "tabIndex", "screenClass").joinToString(" ") { first.getString(it) })
        // Selecting the second tab must produce a tabInfo named Settings with index tab_1.
        main.get().findViewById<TabLayout>(R.id.tabs).getTabAt(1)!!.select()
        assertEquals("tab_1", event("tabInfo") { it.getString("tabName") == "Settings" }.getJSONObject("properties").getString("tabIndex"))
    }

    @Test
    fun pagesOfAPagerStripAreSentWithTheirFragment() {
        val activity = launch(PagerStripActivity::class.java).get()
        val first = event("tabInfo") { it.getString("tabName") == "Page 0" }.getJSONObject("properties")
        assertEquals(PageFragment::class.java.name, first.getString("fragmentClass"))
        // Moving the pager to page 1 must send a tabInfo for Page 1 at tab_1.
        activity.findViewById<ViewPager>(43).currentItem = 1
        event("tabInfo") { it.getString("tabName") == "Page 1" && it.getString("tabIndex") == "tab_1" }
    }
}

/** Runs in a process of its own: the SDK's screen state lasts for the process. */
class TabFirstIndexTest : AppTest() {
    @Test
    fun aNewTabLayoutsFirstTabIsSentWithItsOwnIndex() {
        val strip = launch(PagerStripActivity::class.java)
        event("tabInfo") { it.getString("tabName") == "Page 0" }
        strip.get().findViewById<ViewPager>(43).currentItem = 1
        event("tabInfo") { it.getString("tabName") == "Page 1" }
        // The pager is left on page 1 before MainActivity starts, yet the new screen's first tab
        // must still be reported as tab_0, its own position.
        strip.pause()
        launch(MainActivity::class.java)
        assertEquals("tab_0", event("tabInfo") { it.getString("tabName") == "Home" }.getJSONObject("properties").getString("tabIndex"))
    }
}

/** Runs in a process of its own: the SDK's screen state lasts for the process. */
class TabViewPager2Test : AppTest() {
    @Test
    fun pagesOfAViewPager2UnderAMagicIndicatorAreSent() {
        val activity = launch(MagicIndicatorActivity::class.java).get()
        event("tabInfo") { it.getString("tabName") == "Tab 1" }
        activity.findViewById<ViewPager2>(44).currentItem = 1
        // Moving to the second page must report "Tab 2" at tab_1, the one-based name beside the
        // zero-based index.
        event("tabInfo") { it.getString("tabName") == "Tab 2" && it.getString("tabIndex") == "tab_1" }
    }
}
