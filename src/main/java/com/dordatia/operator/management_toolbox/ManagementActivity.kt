/*
 * Hosts the management toolbox as three fixed pages (home, asset, account) in a ViewPager2 linked
 * to a tab bar. Swiping is off, so only tab taps, exit or switchTab change the page. Back presses
 * and the title bar's navigation button both go through exit, which returns to the home page first
 * and finishes the activity only from there. The activity is also a coroutine scope on the main
 * thread, cancelled in onDestroy.
 */
package com.dordatia.operator.management_toolbox

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.management_toolbox.asset.AssetFragment
import com.dordatia.operator.management_toolbox.home.HomeFragment
import com.dordatia.operator.mvp.assets_management.homepage.PersonalCenterFragment
import com.dordatia.operator.smart_link.ui.BaseActivity
import com.dordatia.operator.smart_link.ui.TitleBar
import com.google.android.material.tabs.TabLayoutMediator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel

class ManagementActivity : BaseActivity(), CoroutineScope by MainScope(), HomeFragment.ManagementActivitySwitchTabInterface {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        setSupportActionBar(findViewById(R.id.titleBar))
        findViewById<ViewPager2>(R.id.viewPager2).adapter= ManagementAdapter(this)
        findViewById<ViewPager2>(R.id.viewPager2).isUserInputEnabled=false
        // Labels are set by position and must stay in the same order as
        // ManagementAdapter.createFragment: 0 home, 1 asset, 2 account.
        TabLayoutMediator(findViewById(R.id.navView), findViewById(R.id.viewPager2)) { tab, position ->
            when(position){
                0 -> { tab.text = getString(R.string.leftmenu_homepage) }
                1 -> { tab.text = getString(R.string.common_asset)      }
                2 -> { tab.text = getString(R.string.common_account)    }
            }
        }.attach()
        findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            exit()
        }
    }

    override fun onBackPressed() {
        exit()
    }

    /**
     * Two-step exit: from page 2, for example, the first back press shows page 0 and a second one
     * closes the activity.
     */
    private fun exit() {
        if (findViewById<ViewPager2>(R.id.viewPager2).currentItem!=0)
            findViewById<ViewPager2>(R.id.viewPager2).currentItem=0
        else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels every coroutine launched in this activity's MainScope, so none of them outlive
        // the activity.
        this.cancel()
    }

    class ManagementAdapter(fragmentActivity: FragmentActivity) : FragmentStateAdapter(fragmentActivity){
        override fun createFragment(position: Int): Fragment {
            return when(position){
                0 -> { HomeFragment.newInstance() }
                1 -> { AssetFragment.newInstance() }
                2 -> { PersonalCenterFragment.newInstance() }
                else -> throw IndexOutOfBoundsException("\u4e00\u5171\u53ea\u6709\u4e09\u4e2a")
            }
        }
        /**
         * Fixed at three to match the positions handled in createFragment; any other position
         * throws.
         */
        override fun getItemCount(): Int = 3
    }

    /**
     * Called by HomeFragment to jump to another page; pages exist only for positions 0 to 2.
     */
    override fun switchTab(position: Int) {
        findViewById<ViewPager2>(R.id.viewPager2)?.currentItem = position
    }
}
