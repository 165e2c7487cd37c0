/*
 * Shows filter categories as checkboxes, with one category selected at a time, and fills a shared
 * FlowLayout with the selected category's options as checkable chips. Selection state lives in
 * checkData, keyed by menuType and created when a row is bound, so it survives rebinding and is
 * shared with whoever passed the map in. Tapping a category clears every flag, sets its own flag
 * and refreshes the list; rebinding the selected row then rebuilds the chips. Picking a chip
 * stores its name and value and, for the admin or customer level, clears the dependent level and
 * asks requestSend for new data.
 */
package com.dordatia.operator.mvp.assets_management.powercenter

import android.view.LayoutInflater
import android.widget.CheckBox
import androidx.collection.ArrayMap
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.dordatia.operator.mvp.assets_management.homepage.MenuArray
import com.dordatia.operator.mvp.assets_management.homepage.RequestSend
import com.dordatia.operator.mvp.assets_management.homepage.ScreenPlantBean
import com.dordatia.operator.mvp.assets_management.utils.FlowLayout

class DrawListAdapter(private val requestSend: RequestSend, private val search_history_fl: FlowLayout,
                      private val layoutInflater: LayoutInflater,
                      private val checkData: ArrayMap<String, DrawListBean>, val type: Int = 0)
    : BaseQuickAdapter<ScreenPlantBean, BaseViewHolder>(R.layout.textview_empty_list) {
    /**
     * Adapter position of the last tapped category row, or -1 before any tap.
     */
    var position = -1
    /**
     * Stays true until the first created entry has been auto-checked, so the first category bound
     * starts out selected.
     */
    var init = true

    override fun convert(holder: BaseViewHolder, item: ScreenPlantBean) {
        // Holders are recycled, so stale text, check state and listener are cleared before the
        // early returns can leave a row blank.
        holder.getViewOrNull<CheckBox>(R.id.text)?.apply { text = null; isChecked = false; setOnClickListener(null) }
        if (item.menuType == null) return
        // A null menuArray still binds the row, but an empty one leaves it blank.
        if (item.menuArray != null && item.menuArray?.isEmpty() == true) return
        if (checkData[item.menuType] == null) {
            val dimensionBean = TwoDimensionBean()
            // If menuTitle is null the stored entry stays null, so the row never shows as checked
            // and never fills the FlowLayout.
            checkData[item.menuType] = item.menuTitle?.let { DrawListBean(it, item.menuType, twoDimensionBean = dimensionBean) }
            if (init) {
                checkData[item.menuType]?.isChecked = true
                init = false
            }
        }
        val checkBox = holder.getViewOrNull<CheckBox>(R.id.text)
        holder.setText(R.id.text, item.menuTitle)
        val drawListBean = checkData[item.menuType]
        drawListBean?.let {
            if (checkBox != null) {
                checkBox.isChecked = it.isChecked
            }
            if (it.isChecked) {
                // Only the checked category fills the shared FlowLayout, so it is emptied first to
                // hold just that category's options.
                search_history_fl.removeAllViews()
                item.menuArray?.forEach { array: MenuArray? ->
                    val inflate = layoutInflater.inflate(R.layout.search_history_tv, search_history_fl, false) as CheckBox
                    inflate.text = array?.name

                    search_history_fl.addView(inflate)
                    // A chip appears checked only when its name matches the stored selection and
                    // haveChecked is set.
                    inflate.isChecked = array?.name == drawListBean.twoDimensionBean.name && drawListBean.twoDimensionBean.haveChecked
                    inflate.setOnClickListener {
                        // isPressed limits this to real user taps.
                        if (inflate.isPressed) {
                            val bean = checkData[item.menuType]?.twoDimensionBean
                            bean.let {
                                if (it != null) {
                                    if (inflate.isChecked) {
                                        if (array?.name != null && array.value != null) {
                                            it.name = array.name
                                            it.value = array.value
                                        }
                                        it.haveChecked = true
                                        // Rebinding this checked row rebuilds the chips through
                                        // the match at 74, so only the newly chosen chip stays
                                        // checked.
                                        notifyItemChanged(getItemPosition(item))
                                        // Choosing an upper level resets the dependent level and reloads its data
                                        if (item.menuType == CUSTOMER_ADMIN_ID) {
                                            // For example, choosing an admin clears any chosen
                                            // customer (flag and value), then requests data
                                            // filtered by the admin's value alone.
                                            if (checkData[CUSTOMER_ID] != null) {
                                                checkData[CUSTOMER_ID]?.clear()
                                            }
                                            if (type == 2) {
                                                requestSend.requestUserParams(checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value)
                                            }
                                            requestSend.request(checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value)
                                        } else if (item.menuType == CUSTOMER_ID) {
                                            // Choosing a customer clears the end-user level and
                                            // requests with both the admin and customer values.
                                            if (checkData[END_USER_ID] != null) {
                                                checkData[END_USER_ID]?.clear()
                                            }
                                            if (type == 2) {
                                                requestSend.requestUserParams(checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value,
                                                        checkData[CUSTOMER_ID]?.twoDimensionBean?.value)
                                            }
                                            requestSend.request(checkData[CUSTOMER_ADMIN_ID]?.twoDimensionBean?.value,
                                                    checkData[CUSTOMER_ID]?.twoDimensionBean?.value)
                                        }
                                    } else {
                                        // Unchecking the chosen chip empties the stored selection
                                        // without sending a request.
                                        it.clear()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        checkBox?.setOnClickListener {
            // A repeat tap on the same row is ignored. For example, with row 0 selected, tapping
            // row 2 sets position to 2 and selects row 2, and tapping row 2 again returns here.
            if (position == getItemPosition(item)) {
                return@setOnClickListener
            }
            position = getItemPosition(item)
            if (checkBox.isPressed) {
                // Clears every category's flag so that exactly this one is checked; the full
                // refresh then rebuilds the FlowLayout from it.
                checkData.forEach { entry ->
                    entry.value?.isChecked = false
                }
                checkData[item.menuType]?.isChecked = true
                notifyDataSetChanged()
            }
        }
    }

    /**
     * menuType values the adapter compares against to decide which dependent level to reset and
     * which request to send.
     */
    companion object {
        const val CUSTOMER_ADMIN_ID = "customerAdminId"
        const val CUSTOMER_ID = "customerId"
        const val END_USER_ID = "endUserId"
        const val THIRD_PARTY = "thirdParty"
    }


}
