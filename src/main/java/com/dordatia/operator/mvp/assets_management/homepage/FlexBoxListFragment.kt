/*
 * A two-pane filter panel: the left list shows categories (ScreenPlantBean) and the right list,
 * laid out in wrapping rows, shows the options (MenuArray) of the selected category. checkData
 * maps each category's menuType to a FlexListBean that records whether that category is selected
 * and, in its TwoDimensionBean, the option picked in it. The click handlers, setList and reset all
 * read and rewrite this map. setList feeds categories in and on its first call selects the first
 * one. A left click switches the right list, and a right click records or clears the pick and
 * passes it to the listener set through setRightItemClickListener.
 */
package com.dordatia.operator.mvp.assets_management.homepage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.collection.ArrayMap
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.google.android.material.button.MaterialButton

class FlexBoxListFragment : Fragment(), FlexFilterInterface {

    /**
     * Stays true until the first setList call, so the first category is selected by default only
     * once; later calls keep the choices already in checkData.
     */
    private var init = true
    private var flexBoxRightAdapter = FlexBoxRightAdapter()
    private var flexBoxLeftAdapter = FlexBoxLeftAdapter()
    /**
     * onViewCreated sets this to an empty list and setList replaces it; onResume pushes whatever
     * it holds into the left adapter.
     */
    private lateinit var mutableList: MutableList<ScreenPlantBean>
    // newInstance hands in the caller's map; a panel the system recreates keeps its choices in its own.
    private var checkData = ArrayMap<String, FlexListBean>()
    private var rightItemListener: ((MenuArray) -> Unit)? = null
    private var rightBtnListener: (() -> Unit)? = null
    private var resetBT: MaterialButton? = null
    private var confirmBT: MaterialButton? = null

    companion object {
        /**
         * The given map is stored as is, not copied, so choices the panel records are also visible
         * to the caller through its own reference.
         */
        fun newInstance(checkData: ArrayMap<String, FlexListBean>): FlexBoxListFragment {
            val fragment = FlexBoxListFragment()
            fragment.checkData = checkData
            return fragment
        }
    }

    /**
     * Re-setting the list each time the fragment resumes redraws the left pane from the current
     * isChecked flags.
     */
    override fun onResume() {
        super.onResume()
        flexBoxLeftAdapter.setList(mutableList)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_flexbox, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        resetBT = view.findViewById<MaterialButton>(R.id.reset)
        confirmBT = view.findViewById<MaterialButton>(R.id.confirm)
        mutableList = ArrayList()
        view.findViewById<RecyclerView>(R.id.leftRV).layoutManager =
            LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        view.findViewById<RecyclerView>(R.id.leftRV).itemAnimator = DefaultItemAnimator()
        view.findViewById<RecyclerView>(R.id.leftRV).adapter = flexBoxLeftAdapter
        flexBoxLeftAdapter.setList(mutableList)
        view.findViewById<RecyclerView>(R.id.rightRV).layoutManager =
            FlexboxLayoutManager(activity).apply {
                flexDirection = FlexDirection.ROW
                justifyContent = JustifyContent.FLEX_START
                flexWrap = FlexWrap.WRAP
            }
        view.findViewById<RecyclerView>(R.id.rightRV).itemAnimator = DefaultItemAnimator()
        // The right pane starts empty and is filled by the first setList call or by a left click.
        flexBoxRightAdapter.setList(null)
        view.findViewById<RecyclerView>(R.id.rightRV).adapter = flexBoxRightAdapter

        flexBoxLeftAdapter.setOnItemClickListener { adapter, v, position ->
            val bean = flexBoxLeftAdapter.getItemOrNull(position)
            // The handler acts only when the clicked view reports the pressed state; any other
            // click is ignored.
            if (v.isPressed) {
                // Every entry is unmarked before the clicked category is marked, so at most one
                // entry in checkData stays checked.
                checkData.entries.forEach {
                    it.value?.isChecked = false
                }
                checkData[bean?.menuType]?.isChecked = true

                flexBoxLeftAdapter.data.forEach {
                    it.isChecked = false
                }
                bean?.isChecked = true
                // Tagging each option with its category's menuType lets the right-pane handler
                // find that category's entry in checkData.
                bean?.menuArray?.forEach {
                    it?.parentType = bean.menuType
                }
                // Restores an earlier pick. If "A" was chosen in category X, the user moved to Y
                // and then returns to X, the option named "A" is shown checked again.
                checkData[bean?.menuType]?.twoDimensionBean?.let {
                    if (it.haveChecked && bean != null) {
                        bean.menuArray?.forEach { array ->
                            if (array?.name == it.name) {
                                array?.isChecked = it.haveChecked
                            }
                        }
                    }
                }
                flexBoxRightAdapter.setList(bean?.menuArray?.filterNotNull())
                flexBoxLeftAdapter.notifyDataSetChanged()
            }

        }
        flexBoxRightAdapter.setOnItemClickListener { adapter, v, position ->
            if (v.isPressed) {
                val bean = flexBoxRightAdapter.getItemOrNull(position)
                // The view's state after the click decides the branch: checked records the pick,
                // and unchecked clears it.
                val state = (v as AppCompatCheckBox).isChecked
                if (state) {
                    // The pick is stored only when both name and value are present; otherwise the
                    // TwoDimensionBean is left as it was, although the box is still checked below.
                    checkData[bean?.parentType]?.twoDimensionBean?.let {
                        if (bean?.name != null && bean.value != null) {
                            it.name = bean.name
                            it.value = bean.value
                            it.haveChecked = true
                        }
                    }

                    // Single choice within a category: all options are unchecked before the
                    // clicked one is marked.
                    flexBoxRightAdapter.data.forEach {
                        it.isChecked = false
                    }
                    bean?.isChecked = true
                    flexBoxRightAdapter.notifyDataSetChanged()

                    // The listener fires only when an option is checked, never when it is
                    // unchecked.
                    bean?.let {
                        rightItemListener?.invoke(it)
                    }
                } else {
                    checkData[bean?.parentType]?.twoDimensionBean?.clear()
                }
            }
        }


        resetBT?.setOnClickListener {
            reset()
        }


        confirmBT?.setOnClickListener {
            rightBtnListener?.invoke()
        }


    }

    fun setList(mutableList: MutableList<ScreenPlantBean>) {
        this.mutableList = mutableList
        if (init) {
            // First call: select the first category and show its items on the right
            val firstBulb = mutableList.getOrNull(0)
            // With an empty list, firstBulb is null, so a null key is mapped to null. A category
            // with no menuTitle likewise gets a null value instead of an entry.
            checkData[firstBulb?.menuType] = firstBulb?.menuTitle?.let {
                FlexListBean(
                    menuTitle = it,
                    menuType = firstBulb.menuType,
                    isChecked = true,
                    twoDimensionBean = TwoDimensionBean()
                )
            }
            val menuArray = firstBulb?.menuArray?.map {
                it?.parentType = firstBulb.menuType
                it
            }
            flexBoxRightAdapter.setList(menuArray?.filterNotNull())
            init = false
        }
        // Adds an unchecked entry for each category not yet in the map and leaves existing
        // entries, with their picks, untouched.
        addUncheckedCategories()
        // Copies each selected entry back onto the first category in the new list with the same
        // menuType. For example, if "B" was selected earlier and the new list contains B, B is
        // shown checked.
        checkData.entries.forEach {
            if (it.value?.isChecked == true) {
                for (array in mutableList) {
                    if (array.menuType == it.value.menuType) {
                        array.isChecked = it.value.isChecked
                        break
                    }
                }
            }
        }
        flexBoxLeftAdapter.setList(mutableList)
    }

    private fun addUncheckedCategories() {
        mutableList.forEach {
            if (checkData[it.menuType] == null) {
                // A null menuTitle yields a null value, so such a category looks absent again on
                // every call.
                checkData[it.menuType] = it.menuTitle?.let { it1 ->
                    FlexListBean(
                        menuTitle = it1,
                        menuType = it.menuType,
                        isChecked = false,
                        twoDimensionBean = TwoDimensionBean()
                    )
                }
            }
        }
    }

    /**
     * What the reset button does: clears every choice and selects the first category again. An
     * empty list leaves nothing selected and the right list empty.
     */
    fun reset() {
        // The map is emptied and refilled with unchecked entries, so every stored pick is dropped
        // before the first category is re-marked below.
        checkData.clear()
        addUncheckedCategories()
        for (value in flexBoxLeftAdapter.data) {
            value.isChecked = false
            value.menuArray?.forEach {
                it ?: return@forEach
                it.isChecked = false
            }
        }
        val firstBulb = mutableList.getOrNull(0)
        firstBulb?.isChecked = true
        checkData[firstBulb?.menuType] = firstBulb?.menuTitle?.let {
            FlexListBean(
                menuTitle = it,
                menuType = firstBulb.menuType,
                isChecked = true,
                twoDimensionBean = TwoDimensionBean()
            )
        }
        // map changes the options in place and returns the same objects, so the right pane shows
        // the first category's options all unchecked.
        val menuArray = firstBulb?.menuArray?.map {
            it?.isChecked = false
            it?.parentType = firstBulb.menuType
            it
        }
        flexBoxRightAdapter.setList(menuArray?.filterNotNull())
        flexBoxLeftAdapter.notifyDataSetChanged()
    }

    override fun setRightItemClickListener(listener: ((MenuArray) -> Unit)?) {
        rightItemListener = listener
    }

    override fun onRightClickListener(listener: (() -> Unit)?) {
        rightBtnListener = listener
    }

    /**
     * Each option's checkbox gets flexGrow 1, so the items in a wrapped row stretch to fill its
     * width.
     */
    class FlexBoxRightAdapter :
        BaseQuickAdapter<MenuArray, BaseViewHolder>(R.layout.search_history_tv) {
        override fun convert(holder: BaseViewHolder, item: MenuArray) {
            holder.getViewOrNull<AppCompatCheckBox>(R.id.checkbox)?.apply {
                text = item.name
                // A null isChecked is drawn as unchecked.
                isChecked = item.isChecked ?: false
                layoutParams.run {
                    if (this is FlexboxLayoutManager.LayoutParams) {
                        this.flexGrow = 1.0f
                    }
                }
            }
        }
    }

    class FlexBoxLeftAdapter :
        BaseQuickAdapter<ScreenPlantBean, BaseViewHolder>(R.layout.textview_empty_list) {
        override fun convert(holder: BaseViewHolder, item: ScreenPlantBean) {
            // A row is bound only when its category has a menuType and its menuArray is either
            // null or non-empty; otherwise the recycled view is left as it is.
            if (item.menuType != null && (item.menuArray == null || item.menuArray!!.isNotEmpty())) {
                holder.getViewOrNull<AppCompatCheckBox>(R.id.text)?.apply {
                    text = item.menuTitle
                    isChecked = item.isChecked ?: false
                }
            }
        }
    }


}
