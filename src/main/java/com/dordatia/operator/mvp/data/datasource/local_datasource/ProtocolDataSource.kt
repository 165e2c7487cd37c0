/*
 * Stores protocols in two places. Protocols rows go into the database, and each protocol's JSON
 * content becomes a text file under filesDir/protocolContent, named by the trimmed protocol
 * number. A ProtocolContent row links the protocol's id and number to that file's path.
 * saveProtocol and saveProtocolContent write these. The take and get methods look rows up by
 * protocol number or model and read the file back. Most lookups catch exceptions and answer null,
 * true or an empty list instead of throwing.
 */
package com.dordatia.operator.mvp.data.datasource.local_datasource

import com.dordatia.MyApplication
import com.dordatia.operator.db.dao.ProtocolContent
import com.dordatia.operator.db.dao.ProtocolContentDao
import com.dordatia.operator.db.dao.Protocols
import com.dordatia.operator.db.dao.ProtocolsDao
import com.dordatia.operator.mvp.data.datasource.DataSource
import java.io.File

object ProtocolDataSource : DataSource {
    fun saveProtocol(vararg protocols: Protocols?) {
        DatabaseDataSource.getDao(Protocols::class.java)?.let {
            if (it is ProtocolsDao) {
                // Rows whose key already exists are replaced, all in one transaction; if the DAO
                // is not a ProtocolsDao nothing is saved.
                it.insertOrReplaceInTx(*protocols)
            }
        }
    }

    /**
     * Returns false when the protocol's id or number is null. It also returns false when its
     * content row has a non-blank path to an existing file and the stored Protocols row with that
     * number has an updateAt no earlier than the candidate's. Every other path gives true,
     * including a thrown query. Example: stored time 5 and candidate time 7 give before = true, so
     * true; stored 7 and candidate 7 give false.
     */
    fun isLastProtocol(protocol: Protocols): Boolean {
        kotlin.runCatching {  DatabaseDataSource.queryBuilder(ProtocolContent::class.java)?.where(
            ProtocolContentDao.Properties.Id.eq(protocol.id?: return@isLastProtocol false),
        ProtocolContentDao.Properties.ProtocolNumber.eq(protocol.protocolNumber?: return@isLastProtocol false))?.unique() }.onSuccess { protocolContentData ->
            if (protocolContentData == null || protocolContentData.protocolContentPath.isNullOrBlank()) { //資料庫找不到protocolContent -> 這個protocol應該沒被使用過 -> isLast
                return true
            } else{
                val protocolContentFile = File(protocolContentData.protocolContentPath)
                return if (protocolContentFile.exists()) {  //檔案還在
                    // unique throws when more than one Protocols row shares the number, and
                    // onFailure turns that into true.
                    kotlin.runCatching {  DatabaseDataSource.queryBuilder(Protocols::class.java)?.where(ProtocolsDao.Properties.ProtocolNumber.eq(
                        protocol.protocolNumber
                    ))?.unique() }.onSuccess { protocolData ->
                        if (protocolData?.updateAt == null)
                        {
                            return true
                        }
                        return if (protocolData.updateAt.before(protocol.updateAt?: return true))
                            true
                        else
                            false

                    }.onFailure {
                        return true
                    }
                    false
                } else {
                    true
                }
            }

        }.onFailure{
            return true
        }
        return true
    }

    fun makeProtocolObsolete(protocol: Protocols?){
        protocol?.let {
            // With updateAt cleared, isLastProtocol takes the stored-row-null branch and answers
            // true for this number once its content file exists.
            it.updateAt = null
            DatabaseDataSource.update(it)
        }
    }

    fun makeAllProtocolObsolete() {
        DatabaseDataSource.queryBuilder(Protocols::class.java)?.list()?.forEach {
            makeProtocolObsolete(it)
        }
    }

    /**
     * Returns the row id from insertOrReplace, or -1 when the protocol or its number is null,
     * filesDir is null, or the folder is not a directory after mkdir. The file is overwritten on
     * each call.
     */
    fun saveProtocolContent(protocol: Protocols?, protocolContentJson: String): Long {
        protocol?.let {
            val bizId = it.id
            val protocolNumber = it.protocolNumber
            val filesDir = MyApplication.getInstance().filesDir

            if (filesDir != null && protocolNumber != null) {
                val protocolContentFolder = File(filesDir, "protocolContent").also { folder ->
                    //找到protocolContent 不存在，創建它
                    if (!folder.exists()) {
                        folder.mkdir()
                    }
                }

                if (protocolContentFolder.isDirectory) {
                    // Only the file name is trimmed; the row keeps the untrimmed number, so " A1 "
                    // writes file A1 but stores " A1 ".
                    val protocolContentFile = File (protocolContentFolder, protocolNumber.trim()).also { file ->
                        file.writeText(protocolContentJson)
                    }
                    return DatabaseDataSource.callInTx{ DatabaseDataSource.insertOrReplace(ProtocolContent(bizId, protocolNumber, protocolContentFile.path)) }
                }
            }
        }
        return -1
    }

    /**
     * Gives null both when no row matches and when several do, since unique then throws.
     */
    fun takeProtocol(protocolNumber: String): Protocols? {
        kotlin.runCatching {  DatabaseDataSource.queryBuilder(Protocols::class.java)?.where(
            ProtocolsDao.Properties.ProtocolNumber.eq(protocolNumber)
        )?.unique() }.onSuccess {
            return it
        }.onFailure {
            return null
        }
        return null
    }

    fun takeProtocolContent(protocolNumber: String): String? {
        kotlin.runCatching {  DatabaseDataSource.queryBuilder(ProtocolContent::class.java)?.where(
                ProtocolContentDao.Properties.ProtocolNumber.eq(protocolNumber)
        )?.unique() }.onSuccess{
            // Null when there is no row, no path, or the file has been deleted since it was saved.
            it?.protocolContentPath?.let {
                val protocolContentFile = File(it)
                return if (protocolContentFile.exists()) {
                    protocolContentFile.readText()
                } else {
                    null
                }
            }?: return null
        }.onFailure {
            return null
        }
        return null
    }

    fun haveProtocolData(): Boolean {
        val filesDir = MyApplication.getInstance().filesDir
        if (filesDir == null)
            return false
        else {
            val protocolContentFolder = File(filesDir, "protocolContent")

            val protocolDB = DatabaseDataSource.queryBuilder(Protocols::class.java)?.count() ?: 0
            val protocolContentDB = DatabaseDataSource.queryBuilder(ProtocolContent::class.java)?.count() ?: 0
            // Needs both tables non-empty and at least one entry in the folder; it does not check
            // that rows and files correspond.
            return if(protocolDB != 0L && protocolContentDB != 0L && protocolContentFolder.exists() && protocolContentFolder.isDirectory && !protocolContentFolder.list().isNullOrEmpty()) {
                true
            } else {
                false
            }
        }
    }

    /**
     * A failed query yields an empty list rather than null.
     */
    fun takeDefaultVersionProtocols(): List<Protocols> = runCatching {
        DatabaseDataSource.queryBuilder(Protocols::class.java)
            ?.where(ProtocolsDao.Properties.DefaultVersion.eq(true))?.list()
    }.getOrNull() ?: listOf()

    fun getProtocolListByModel(model: String?): List<Protocols>? {
        model?.let {
            val b = DatabaseDataSource.queryBuilder(Protocols::class.java)
            return b?.where(
                ProtocolsDao.Properties.SuitModels.like("%\""+it+"\"%")
            )?.list()
        }
        return null
    }

    fun getProtocolListByModelAndDefaultVersion(model: String?): List<Protocols>? {
        model?.let {
            val b = DatabaseDataSource.queryBuilder(Protocols::class.java)
            // Both conditions must hold, since where joins them with AND.
            return b?.where(
                ProtocolsDao.Properties.SuitModels.like("%\""+it+"\"%"),
                ProtocolsDao.Properties.DefaultVersion.eq(true)
            )?.list()
        }
        return null
    }
}
