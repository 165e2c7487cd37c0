package com.dordatia.operator.httpclient.reslutbean

import com.dordatia.g3.bean.MySiteInfoChartParamsItemBean

/**
 * The series of a site chart, one element per curve.
 */
data class SiteChartDataResult(var chartArray: ArrayList<MySiteInfoChartParamsItemBean> = arrayListOf())
