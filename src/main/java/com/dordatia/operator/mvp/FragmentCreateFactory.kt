package com.dordatia.operator.mvp

import androidx.fragment.app.Fragment
import java.io.Serializable

/**
 * Builds the child fragment that OnlyTitleBlankFragment shows under its title.
 */
interface FragmentCreateFactory : Serializable {
    fun create(clazz: Class<out Fragment>): Fragment?
}
