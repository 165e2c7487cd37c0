package com.dordatia.operator.smart_link.ui.fg.model

import android.text.SpannableStringBuilder

/**
 * 控制台中的一行：[key] 标识该行，[name] 与 [value] 为带颜色的文字，[valueType] 为值的类型。
 * [valueStringRes] 不为空时，显示时把该字符串资源追加到值后面
 */
class FgMainCommandLine(
    val valueType: Class<*>,
    val key: String,
    val name: SpannableStringBuilder,
    var value: SpannableStringBuilder
) {
    var valueStringRes: Int? = null
}
