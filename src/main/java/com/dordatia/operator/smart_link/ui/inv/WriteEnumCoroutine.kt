package com.dordatia.operator.smart_link.ui.inv

import com.dordatia.operator.R

suspend fun Solar4InvActivity.writeEnumValue(
    value: Int,
    position: Int,
    id: Int,
    displayList: Array<Any>,
) {
    var byteString = value.toString(radix = 16)

    byteString = byteString.padStart(4, '0')
    // Values above 0xFFFF keep only their first four hex digits, e.g. 0x12345 gives "1234".
    if (byteString.length > 4) {
        byteString = byteString.substring(0..3)
    }
    val result = runCatching {
        // The id is sent as two hex digits, followed by the swapped four-digit value.
        write(
            "{\"reqShd\":{\"dev_type\":530,\"c_hdr\":\"1005\",\"c_type\":0,\"c_rsl\":7, \"c_rel\":3,\"c_red\":\"${
                id.toString(
                    radix = 16
                ).padStart(2, '0')
            }${byteString.switchHL()}\"}}"
        )
    }
    (result.exceptionOrNull() ?: result.getOrNull()).let { writeResult ->
        // true on success, otherwise the failure cause
        when (writeResult) {
            // Item state changes only after a confirmed write.
            true -> {
                adapter.getItem(position).apply {
                    this.value = value
                    // Int entries are read as string resources; a value outside displayList leaves
                    // valueStr empty.
                    this.valueStr = mutableListOf<String>().apply {
                        displayList.forEach { v ->
                            add(
                                when (v) {
                                    is String -> v
                                    is Int -> getString(v)
                                    else -> v.toString()
                                }
                            )
                        }
                    }.getOrNull(value).orEmpty()
                }

                adapter.notifyItemChanged(position)
                showTipsByDialog(this, getString(R.string.common_write_success))
            }

            is Solar4InvActivity.UnlockFailException -> {
                showTipsByDialog(
                    this,
                    getString(R.string.s4a_reset_try_again)
                )
            }

            else -> showTipsByDialog(this, getString(R.string.http_fail_text))
        }
    }
}
