/*
 * Hosts a three-page ViewPager2 whose page is chosen only by the bottom navigation bar, since
 * swiping is disabled. initView builds the pager and its adapter. initListener then maps each
 * navigation item to a page index: home to 0, dashboard to 1 and notifications to 2. The adapter
 * creates the home, assets and personal center fragments for those same indexes.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.google.android.material.bottomnavigation.BottomNavigationView

class BottomHomePageActivity : BaseActivity() {
    private lateinit var bottomNavigationView: BottomNavigationView
    private lateinit var viewPager2: ViewPager2
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home_page)
        initView()
        initListener()
    }

    private fun initView() {
        val toolbar: TitleBar? = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        toolbar?.setNavigationOnClickListener { finish() }
        viewPager2 = findViewById(R.id.view_pager)
        // With swiping off, only the navigation listener changes pages, so the visible page stays
        // in step with the selected navigation item.
        viewPager2.isUserInputEnabled = false
        bottomNavigationView = findViewById(R.id.nav_view)
        viewPager2.adapter = MyPagerAdapter(this)
    }



    private fun initListener() {
        bottomNavigationView.setOnNavigationItemSelectedListener(object : BottomNavigationView.OnNavigationItemSelectedListener {
            override fun onNavigationItemSelected(item: MenuItem): Boolean {
                // Returning true lets the bar mark the item as selected. Unknown items return
                // false and leave the page unchanged.
                return when (item.itemId) {
                    R.id.navigation_home -> {
                        viewPager2.currentItem = 0
                        true
                    }
                    R.id.navigation_dashboard -> {
                        viewPager2.currentItem = 1
                        true
                    }
                    R.id.navigation_notifications -> {
                        viewPager2.currentItem = 2
                        true
                    }
                    else -> false
                }
            }
        })
    }

    @Suppress("DEPRECATION")
    inner class MyPagerAdapter(activity: FragmentActivity) : FragmentStateAdapter(activity) {

        override fun createFragment(position: Int): Fragment {
            return when (position) {
                0 ->
                    HomePageFragment.newInstance()
                1 ->
                    AssetsFragment.newInstance()
                2 ->
                    PersonalCenterFragment.newInstance()
                else -> {
                    // getItemCount caps positions at 3, so this branch is reached only if the page
                    // count and these cases fall out of step.
                    throw IndexOutOfBoundsException("一共只有三个fragment")
                }
            }
        }


        /**
         * Must match the number of cases in createFragment and the indexes set by the navigation
         * listener.
         */
        override fun getItemCount(): Int {
            return 3
        }
    }
}
