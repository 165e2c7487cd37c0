package com.dordatia.operator.mvp.data.repository

/**
 * A repository over one data source.
 */
abstract class Repository<T>(private val dataSource: T) {
    fun getDataSource(): T = dataSource
}
