package com.dordatia.operator.mvp.linkit.bank.chart

/**
 * Axis labels of the bank charts from a record time "yyyyMMddHHmmss". A time too short for a
 * label is shown as it is.
 */
object DateTimeUtil {

    /** Hour chart: "MM-dd HH:00". */
    fun getHourTime(time: String): String =
        if (time.length >= 10) "${time.substring(4, 6)}-${time.substring(6, 8)} ${time.substring(8, 10)}:00" else time

    /** Day chart: "MM-dd". */
    fun getTodayTime(time: String): String =
        if (time.length >= 8) "${time.substring(4, 6)}-${time.substring(6, 8)}" else time

    /** Month chart: "yyyy-MM". */
    fun getMonthTime(time: String): String =
        if (time.length >= 6) "${time.substring(0, 4)}-${time.substring(4, 6)}" else time

    /** Year chart: "yyyy". */
    fun getYearTime(time: String): String =
        if (time.length >= 4) time.substring(0, 4) else time
}
