/*
 * Binds one element per row: the name, with the unit in parentheses when there is one, so name A
 * with unit V shows A(V); a blank value shows --.
 */
package com.dordatia.operator.mvp.linkit.bank

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.dordatia.operator.R

class BankTableAdapter : BaseQuickAdapter<BankTableElement, BaseViewHolder>(R.layout.item_new_bank_list) {
    override fun convert(holder: BaseViewHolder, item: BankTableElement) {
        holder.setText(R.id.nameTV, "${item.name}${if (item.unit.isNotEmpty()) "(${item.unit})" else ""}")
        holder.setText(R.id.valueTV, if (item.value.isBlank()) "--" else item.value)
    }
}
