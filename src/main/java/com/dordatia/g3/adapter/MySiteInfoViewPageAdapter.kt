/*
 * Pages over a list of views that are built beforehand. Each page's key object is the view itself,
 * which lets isViewFromObject compare by identity.
 */
package com.dordatia.g3.adapter

import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.PagerAdapter

import java.util.ArrayList

class MySiteInfoViewPageAdapter : PagerAdapter() {

    var views: ArrayList<View>? = null


    override fun getCount(): Int {
        // A null views list gives zero pages.
        return views?.size ?: 0
    }



    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        container.removeView(views!![position])
    }



    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The view is added at index 0 and returned as its own key for isViewFromObject.
        container.addView(views!![position], 0)
        return views!![position]
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view === `object`
    }


}
