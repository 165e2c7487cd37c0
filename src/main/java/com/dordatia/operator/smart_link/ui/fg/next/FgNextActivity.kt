/*
 * Screen with no layout or logic of its own beyond what KeepScreenOnActivity sets up.
 */
package com.dordatia.operator.smart_link.ui.fg.next

import android.os.Bundle
import com.dordatia.operator.smart_link.ui.KeepScreenOnActivity

class FgNextActivity : KeepScreenOnActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }
}
