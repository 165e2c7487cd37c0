/*
 * Shows a ViewPager2 of page fragments with a TabLayout indicator, keeping a loading group visible
 * until a page list arrives. The list comes from one of two sources: three fixed battery fragments
 * when the IS_BATTERY argument is true, or the activity-scoped InvMainViewModel, whose
 * fragmentListLiveData is observed after createFragmentByCurrentHardwareInfo is called. Both paths
 * go through setList, which builds a fresh adapter and rebinds the tab mediator. The same view
 * model also moves the pager through bLevelSetCurrentItemLiveData, and the SUB_MENU argument
 * decides whether the info panel follows the selected page.
 */
package com.dordatia.operator.smart_link.ui.inv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.battery.EsBankFragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.battery.EsRack1Fragment
import com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.battery.SocSummaryFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class InvContentFragment : Fragment() {
    private var loadingGroup: View? = null
    /**
     * Obtained from the host activity in onActivityCreated, so every fragment of that activity
     * shares this instance and its LiveData.
     */
    internal var invMainViewModel: InvMainViewModel? = null
    private var invContentFragmentStateAdapter: InvContentFragmentStateAdapter? = null
    private var invMainContentViewPager2: ViewPager2? = null
    private var indicatorTl: TabLayout? = null
    /**
     * Kept so setList can detach the previous mediator before binding a new one to the same
     * TabLayout and ViewPager2.
     */
    private var tabLayoutMediator: TabLayoutMediator? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
                R.layout.fragment_inv_main_content,
                container,
                false)
                .apply {
                    // The loading group starts visible and only setList hides it, so it stays up
                    // until a page list is delivered.
                    loadingGroup = findViewById<Group>(R.id.loadingGroup).apply {
                        visibility = View.VISIBLE
                    }
                    invMainContentViewPager2 = findViewById(R.id.invMainContentViewPager2)
                    // Null when newInstance got a null list; the any check below then yields null
                    // rather than true, and the info panel stays visible on every page.
                    val subMenuList = arguments?.getParcelableArrayList<SubMenu>("SUB_MENU")
                    indicatorTl = findViewById(R.id.indicatorTabLayout)
                    invMainContentViewPager2?.registerOnPageChangeCallback(
                            object : ViewPager2.OnPageChangeCallback() {
                                override fun onPageSelected(position: Int) {
                                    // Looked up from the inflated root captured by apply each time
                                    // a page is selected.
                                    val infoCl = findViewById<View>(R.id.infoCl)
                                    // With hidden sub menus, the info panel is only shown on the first page
                                    if (subMenuList?.any {
                                                it.hidden == InvMainViewModel.HIDDEN_ENABLE
                                            } == true) {
                                        // For example, with one sub menu hidden, selecting page 2
                                        // hides the info panel and going back to page 0 shows it
                                        // again.
                                        infoCl.visibility = if (position == 0) View.VISIBLE else View.GONE
                                    } else {
                                        infoCl.visibility = View.VISIBLE
                                    }

                                }
                            })
                }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        activity?.let {
            // ViewModelProviders.of(activity) hands back the activity's existing instance if there
            // is one, so its state outlives this fragment's recreation.
            invMainViewModel = ViewModelProviders.of(it).get(InvMainViewModel::class.java)
            invMainViewModel?.let { invMainViewModel ->
                invMainViewModel.bLevelSetCurrentItemLiveData.observe(viewLifecycleOwner,
                        Observer {
                            // Page jumps requested while this fragment is not visible are dropped
                            // rather than queued, and a null index is ignored.
                            if (!this@InvContentFragment.isVisible) return@Observer
                            invMainContentViewPager2?.setCurrentItem(
                                    it ?: return@Observer
                            )
                        })
                // Battery mode builds its pages directly and skips the hardware lookup; the
                // fragmentListLiveData observer is still registered below, so a list delivered by
                // the view model would replace these three pages.
                if (arguments?.getBoolean("IS_BATTERY", false) == true) {
                    val list = ArrayList<Fragment>(3)
                    list.add(SocSummaryFragment.newInstance())
                    list.add(EsBankFragment.newInstance())
                    list.add(EsRack1Fragment.newInstance())
                    setList(list)
                } else {
                    invMainViewModel.createFragmentByCurrentHardwareInfo()
                }
                invMainViewModel.fragmentListLiveData.observe(viewLifecycleOwner, Observer { list: List<Fragment>? ->
                    if (this@InvContentFragment.view == null) return@Observer
                    list ?: return@Observer
                    setList(list)
                })


            }
        }
    }

    private fun setList(fragmentList: List<Fragment>) {
        loadingGroup?.visibility = View.GONE
        invContentFragmentStateAdapter =
                InvContentFragmentStateAdapter(fragmentList, this)
        invMainContentViewPager2?.let { viewPager ->
            viewPager.offscreenPageLimit = fragmentList.size
            viewPager.adapter = invContentFragmentStateAdapter
            indicatorTl?.let {
                // Detaching the old mediator first leaves only the new one populating the
                // TabLayout from the new adapter.
                tabLayoutMediator?.detach()
                tabLayoutMediator = TabLayoutMediator(it, viewPager
                ) { tab, position -> tab.text = "" }.also { mediator -> mediator.attach() }
            }
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(subMenuList: List<SubMenu>?, isBattery: Boolean): InvContentFragment {
            return InvContentFragment().apply {
                arguments = Bundle().apply {
                    subMenuList?.let {
                        val arrayList = arrayListOf<SubMenu>()
                        arrayList.addAll(it)
                        putParcelableArrayList("SUB_MENU", arrayList)
                    }

                    putBoolean("IS_BATTERY", isBattery)
                }
            }
        }
    }


    /**
     * Serves pages by index from a list of already-built fragments.
     */
    class InvContentFragmentStateAdapter(
            private val pageContentList: List<Fragment>, fragment: Fragment) :
            FragmentStateAdapter(fragment) {

        override fun getItemCount(): Int = pageContentList.size

        override fun createFragment(position: Int): Fragment {
            // An index outside 0 until size, which getItemCount keeps ViewPager2 from requesting,
            // gets an empty-content InvDetailedContentFragment instead of throwing.
            return if (position in 0..(pageContentList.size - 1)) pageContentList[position]
            else {
                InvDetailedContentFragment.newInstance("")
            }
        }
    }
}
