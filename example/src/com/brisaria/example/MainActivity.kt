/*
 * Builds the example's main screen: a pager of two PageFragment pages tied to a tab strip, and a
 * button that starts SecondActivity.
 */
package com.brisaria.example

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

/** Two tabbed pages of fragments, a drawer, and a button that opens SecondActivity. */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val pager = findViewById<ViewPager>(R.id.pager)
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the page on screen reach onResume, while
        // the other page stays started.
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = 2
            // Each position gets a new PageFragment, and the adapter calls this only for a
            // position with no fragment already added.
            override fun getItem(position: Int) = PageFragment()
            override fun getPageTitle(position: Int) = if (position == 0) "Home" else "Settings"
        }
        // setupWithViewPager takes the tab labels from getPageTitle and keeps tab and page
        // selection in step.
        findViewById<TabLayout>(R.id.tabs).setupWithViewPager(pager)
        findViewById<View>(R.id.open_second).setOnClickListener {
            startActivity(Intent(this, SecondActivity::class.java))
        }
    }
}
