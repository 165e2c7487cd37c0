/*
 * Shows the asset area as a variable set of tabbed pages. Each onResume shows a loading tip and
 * asks AssetViewModel for the user's sites, and the resulting map decides which pages and menu
 * items appear. A PV site page and an ESS site page are added only when their keys are true, while
 * the Edge GW gateway list is always added last. The whole list is handed to AssetViewPagerAdapter
 * in one setData call, and options menu items mirror the pages and select them by index. Error
 * observers replace the pager with a message, and a not-logged-in signal restarts MainActivity
 * with the task cleared.
 */
package com.dordatia.operator.management_toolbox.asset

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.management_toolbox.asset.gateway.GatewayListFragment
import com.dordatia.operator.management_toolbox.asset.pv_site.SiteFragment
import com.dordatia.operator.smart_link.ui.BaseFragment
import com.dordatia.operator.ui.activity.MainActivity
import com.dordatia.operator.util.dialog.Tips
import com.dordatia.operator.util.dialog.TipsDelegate
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import java.util.LinkedList

class AssetFragment : BaseFragment(), Tips by TipsDelegate() {


    companion object {
        @JvmStatic
        fun newInstance(): AssetFragment {
            val fragment = AssetFragment()
            fragment.arguments = Bundle()
            return fragment
        }
    }

    private var assetViewPagerAdapter: AssetViewPagerAdapter?=null
    private var viewModel: AssetViewModel?=null
    private var viewPager: ViewPager2?=null
    private var loadingView: View?=null
    private var errMsgTv: AppCompatTextView?=null
    /**
     * Kept from onCreateOptionsMenu so the site observer can reveal items later; while it is still
     * null, the observer's menu?. calls do nothing.
     */
    private var menu: Menu?=null

    override fun onResume() {
        super.onResume()
        // Reloads on every resume, so coming back to this tab refreshes the site list; whichever
        // observer fires next dismisses the loading tip.
        activity?.setTitle(getString(R.string.common_asset))
        activity?.showLoading(getString(R.string.loading))
        viewModel?.getMySite()

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Required so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true)
    }
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_asset, container, false)
        errMsgTv = root.findViewById(R.id.errMsgTv)
        loadingView = root.findViewById<Group>(R.id.loadingView)
        assetViewPagerAdapter= AssetViewPagerAdapter(this)
        val viewPager2 = root.findViewById<ViewPager2>(R.id.assetViewPager2)
        viewPager2.offscreenPageLimit =ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT
        viewPager2.adapter = assetViewPagerAdapter
        viewPager2.isUserInputEnabled=false
        val tabLayout = root.findViewById<TabLayout>(R.id.assetTabLayout)
        // Tab text is read from the adapter's tabNameList at the same position; before setData the
        // list is empty and no tabs exist.
        val mediator = TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            assetViewPagerAdapter?.tabNameList?.get(position)?.let { tab.text = it }
        }
        mediator.attach()
        viewPager = viewPager2
        return root;
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.asset_overview_menu, menu)
        this.menu = menu
        // All three items start hidden and are revealed by the siteMapLiveData observer to match
        // the pages it builds.
        menu.findItem(R.id.pvSiteItem).isVisible=false
        menu.findItem(R.id.essSiteItem).isVisible=false
        menu.findItem(R.id.edgeGwItem).isVisible=false
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        menu?.let {menu->
            // menu entries beyond the pager's page count shift the menu index to the page index
            val moreThanPagerItemCount = menu.size()-(assetViewPagerAdapter?.itemCount ?: 0)
            // Worked example: with three menu entries and two pages the offset is 1, so the entry
            // at menu index 2 opens page 1 and index 1 opens page 0.
            repeat(menu.size()){
                val menuItem = menu.getItem(it)
                if (menuItem.itemId==item.itemId) viewPager?.currentItem= it- moreThanPagerItemCount
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The ViewModel is scoped to this fragment, and the observers below use
        // viewLifecycleOwner, so they stop when the view is destroyed.
        viewModel = ViewModelProvider(this).get(AssetViewModel::class.java)
        viewModel?.apply {
            siteMapLiveData.observe(viewLifecycleOwner){
                activity?.cancelTips()
                it?.let {
                    loadingView?.visibility=  View.GONE
                    errMsgTv?.visibility= View.GONE
                    val fragmentList = LinkedList<Fragment>()
                    val items = LinkedList<String>()
                    // Comparing with true treats a missing key or a null value as false.
                    if ((it["pv"] ==true)) {
                        menu?.findItem(R.id.pvSiteItem)?.isVisible=true
                        // Fresh page instances are built on each emission; the order of these adds
                        // sets both the tab order and the menu-to-page mapping.
                        fragmentList.add(SiteFragment.newInstance(1))
                        items.add(getString(R.string.common_PV_site))
                    }
                    if ((it["ess"] ==true)) {
                        menu?.findItem(R.id.essSiteItem)?.isVisible=true
                        fragmentList.add(SiteFragment.newInstance(5))
                        items.add(getString(R.string.common_ess_site))
                    }
                    menu?.findItem(R.id.edgeGwItem)?.isVisible=true
                    fragmentList.add(GatewayListFragment.newInstance())
                    items.add("Edge GW")

                    // Replaces both lists together, so each tab name stays at the same index as
                    // its page.
                    assetViewPagerAdapter?.setData(fragmentList,items)
                }
            }
            error_2.observe(viewLifecycleOwner) {
                activity?.cancelTips()
                loadingView?.visibility= View.GONE
                errMsgTv?.visibility= View.VISIBLE
                it?.let { errMsgTv?.text=it }
            }
            errorStringRes_2.observe(viewLifecycleOwner){
                activity?.cancelTips()
                loadingView?.visibility= View.GONE
                errMsgTv?.visibility= View.VISIBLE
                it?.let { errMsgTv?.text=getString(it) }
            }
            notLoggedIn.observe(viewLifecycleOwner){
                activity?.cancelTips()
                activity?.let {
                    // Starts MainActivity in a new, cleared task with the logout extra, then
                    // finishes the host activity so nothing from this session stays on the back
                    // stack.
                    val intent = Intent(it, MainActivity::class.java).apply {
                        putExtra("logout", true)
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                    }
                    it.startActivity(intent)
                    it.finish()
                }
            }
        }

    }

    /**
     * Pages come in as ready-made fragments rather than being created on demand; createFragment
     * hands back the instance stored at that position.
     */
    class AssetViewPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
        private var fragmentList:List<Fragment> = arrayListOf()
        var tabNameList: List<String> = arrayListOf()
        fun setData(fragmentList:List<Fragment>, tabNameList:List<String>) {
            this.fragmentList = fragmentList
            this.tabNameList = tabNameList
            notifyDataSetChanged()
        }
        override fun getItemCount(): Int = fragmentList.size

        override fun createFragment(position: Int): Fragment = fragmentList[position]

        /**
         * Ids come from the tab name, so a page keeps its id across setData calls while its name
         * stays the same. containsItem uses the same ids, which lets FragmentStateAdapter discard
         * fragments whose names are no longer in the list.
         */
        override fun getItemId(position: Int): Long = tabNameList[position].hashCode().toLong()

        override fun containsItem(itemId: Long): Boolean =
            tabNameList.any { it.hashCode().toLong() == itemId }

    }
}
