/*
 * Version table with the grid code and the shared version rows only, so 1 + 6 pairs give 7 rows
 * through the inherited initTable1.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version

import android.os.Bundle
import com.dordatia.operator.R

/**
 * 25K 机型版本页：没有额定容量两行
 */
class Version25Fragment : VersionFragment() {

    companion object {
        @JvmStatic
        fun newInstance() = Version25Fragment().apply { arguments = Bundle() }
    }

    override fun getRegisterAddressList(): Array<Any> = arrayOf(
        getString(R.string.common_gridcode), 10508,
        *versionCells()
    )
}
