/*
 * Hosts the FG firmware upgrade screen: it inflates a layout with a title bar whose navigation
 * button pops this fragment, and puts a firmware list fragment into that layout's frame container.
 */
package com.dordatia.operator.mvp.linkit.upgrade.linkit

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.dordatia.operator.R
import com.dordatia.operator.smart_link.ui.TitleBar
import com.dordatia.operator.ui.fragment.BaseSupportFragment
import com.dordatia.operator.ui.fragment.NewConfigurationUpdateFirmwareListFragment

class FgUpgradeFragment : BaseSupportFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = FgUpgradeFragment()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fg_upgrade_fragment, container, false)
        view.findViewById<TitleBar>(R.id.titleBar).setNavigationOnClickListener {
            pop()
        }

        // The list fragment is created with the fixed "FG4C" argument and goes into
        // R.id.frameLayout. Because it uses replace, anything already in that container is swapped
        // out.
        parentFragmentManager.beginTransaction().replace(R.id.frameLayout, NewConfigurationUpdateFirmwareListFragment.newInstance("FG4C")).commit()
        return view
    }
}
