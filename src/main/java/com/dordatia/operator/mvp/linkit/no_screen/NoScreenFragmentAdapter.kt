package com.dordatia.operator.mvp.linkit.no_screen

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.dordatia.operator.R

/**
 * The four pages of the screenless-inverter dashboard (DC, AC, Other, Version). A page can be
 * swapped for the variant that fits the inverter model once it is known.
 */
@Suppress("DEPRECATION")
class NoScreenFragmentAdapter(
    private val context: Context,
    fragmentManager: FragmentManager,
    private val fragments: List<Fragment>
) : FragmentStatePagerAdapter(fragmentManager) {

    private val pages = ArrayList(fragments)

    override fun getCount(): Int = pages.size

    override fun getItem(position: Int): Fragment = pages[position]

    /** Replaces the page at position; the pager rebuilds it. */
    fun switchFragment(position: Int, fragment: Fragment) {
        if (position !in pages.indices) return
        if (pages[position].javaClass == fragment.javaClass) return
        pages[position] = fragment
        notifyDataSetChanged()
    }

    override fun getItemPosition(item: Any): Int {
        // Swapped-out pages are dropped, kept ones stay where they are.
        val index = pages.indexOf(item)
        return if (index >= 0) index else POSITION_NONE
    }

    override fun getPageTitle(position: Int): CharSequence = when (position) {
        0 -> "DC"
        1 -> "AC"
        2 -> context.getString(R.string.common_other)
        else -> context.getString(R.string.common_version)
    }
}
