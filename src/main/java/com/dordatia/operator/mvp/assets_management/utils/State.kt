package com.dordatia.operator.mvp.assets_management.utils

/**
 * Position of an EasySwipeMenuLayout's menu.
 */
enum class State {
    LEFTOPEN, RIGHTOPEN, CLOSE
}
