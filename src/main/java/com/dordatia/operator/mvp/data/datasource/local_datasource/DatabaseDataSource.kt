/*
 * Wraps one greenDAO DaoSession in a process-wide object so callers can insert, update, delete,
 * load and query any entity class without holding DAOs themselves. Every method delegates straight
 * to that session. getDao hands out the typed DAO for bulk calls, and runInTx and callInTx group
 * several calls into one transaction.
 */
package com.dordatia.operator.mvp.data.datasource.local_datasource

import com.dordatia.MyApplication
import com.dordatia.operator.db.dao.DaoMaster
import com.dordatia.operator.db.dao.DaoSession
import org.greenrobot.greendao.AbstractDao
import org.greenrobot.greendao.query.QueryBuilder

object DatabaseDataSource : LocalDataSource {

    /**
     * The single session opens the writable "dordatia.db" on whichever thread first touches this
     * object. greenDAO's DevOpenHelper drops and recreates all tables when the schema version
     * rises, so stored rows do not survive an upgrade.
     */
    private val daoSession: DaoSession = DaoMaster(DaoMaster.DevOpenHelper(MyApplication.getInstance(), "dordatia.db").writableDatabase).newSession()

    fun <T> insert(entity: T?) = daoSession.insert(entity)
    fun <T> insertOrReplace(entity: T?) = daoSession.insertOrReplace(entity)
    fun <T> refresh(entity: T?) = daoSession.refresh(entity)
    fun <T> update(entity: T?) = daoSession.update(entity)
    fun <T> delete(entity: T?) = daoSession.delete(entity)
    fun <T> deleteAll(entityClass: Class<T>?) = daoSession.deleteAll(entityClass)
    fun <T, K> load(entityClass: Class<T>?, key: K): T = daoSession.load(entityClass, key)
    /**
     * K appears in no parameter, so Kotlin cannot infer it and callers must pass both type
     * arguments explicitly.
     */
    fun <T, K>  loadAll(entityClass: Class<T>?): MutableList<T>? = daoSession.loadAll<T, K>(entityClass)
    @Suppress("UNCHECKED_CAST")
    fun <T, K>  queryRaw(entityClass: Class<T>?, where: String?, vararg selectionArgs: String?): MutableList<T>? = daoSession.queryRaw<T, K>(entityClass, where, *selectionArgs)
    fun <T> queryBuilder(entityClass: Class<T>?): QueryBuilder<T>? = daoSession.queryBuilder(entityClass)
    fun getDao(entityClass: Class<out Any>): AbstractDao<*, *> = daoSession.getDao(entityClass)

    fun runInTx(run: () -> Unit): Unit = daoSession.runInTx(run)
    /**
     * Returns the block's result after commit; if the block throws, the transaction rolls back and
     * the exception propagates.
     */
    fun <V> callInTx(run:() -> V): V = daoSession.callInTx(run)

}
