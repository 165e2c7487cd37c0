package com.dordatia.operator.mvp.data.datasource

/**
 * Marks a source of data (cloud, device, local store) that a repository wraps.
 */
interface DataSource
