package com.dordatia.operator.mvp.assets_management.homepage

/**
 * The signed-in user's profile.
 */
data class PersonalCenterBean(val userName: String? = null, val role: String? = null, val email: String? = null)
