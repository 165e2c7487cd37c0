package com.dordatia.operator.mvp.data.datasource.local_datasource

import com.dordatia.operator.mvp.data.datasource.DataSource

/**
 * A data source kept on the phone (database, files).
 */
interface LocalDataSource : DataSource
