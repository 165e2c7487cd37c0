/*
 * Resumes a waiting coroutine with true on the first gateway line containing "Started", in any
 * letter case, after removing itself as the listener.
 */
package com.dordatia.operator.smart_link.data.repository

import com.dordatia.operator.smart_link.ui.fg.FgInfo
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

class RebootStartedListener(private val continuation: CancellableContinuation<Boolean>) :
    (String) -> Unit {
    override fun invoke(content: String) {
        if (content.contains("Started", true)) {
            FgInfo.flexGwRepository.setDataListener(null)
            continuation.resume(true)
        }
    }

}
