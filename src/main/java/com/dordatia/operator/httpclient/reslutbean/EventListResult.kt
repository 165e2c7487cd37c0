package com.dordatia.operator.httpclient.reslutbean

import com.dordatia.g3.bean.MyEventInfoBean

/**
 * One page of a site's events.
 */
data class EventListResult(var dateInfo: ArrayList<MyEventInfoBean> = arrayListOf(), var total: Int? = null)
