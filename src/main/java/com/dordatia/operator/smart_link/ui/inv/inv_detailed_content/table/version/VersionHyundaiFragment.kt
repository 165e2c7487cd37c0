/*
 * Reuses the 136K/250K version table unchanged, and only newInstance creates this class instead.
 */
package com.dordatia.operator.smart_link.ui.inv.inv_detailed_content.table.version

import android.os.Bundle

/**
 * Hyundai 机型版本页：与 136K/250K 相同的版本行
 */
class VersionHyundaiFragment : Version136And250Fragment() {

    companion object {
        @JvmStatic
        fun newInstance() = VersionHyundaiFragment().apply { arguments = Bundle() }
    }
}
