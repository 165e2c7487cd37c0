/*
 * Keeps firmware metadata rows in the database, reached through DatabaseDataSource and
 * FirmwareInfoDao, in step with firmware files stored under the app's files directory.
 * saveFirmware checks downloaded bytes against the row's hex CRC32 and writes them to
 * firmware/<crc32> or firmware/<userId>/<crc32>, returning the path. saveFirmwareInfo and
 * updateFirmwareInfo write rows keyed by an _id built from crc32, trimmed hardwareModel and
 * userId. Queries split rows into no-user rows (userId null) and user rows, and most readers
 * accept a row only if its localPath file still exists. Row cleanup and file cleanup are separate
 * calls, so callers pair them as needed.
 */
package com.dordatia.operator.mvp.data.repository.local_repository

import com.dordatia.MyApplication
import com.dordatia.operator.db.dao.FirmwareInfo
import com.dordatia.operator.db.dao.FirmwareInfoDao
import com.dordatia.operator.mvp.data.datasource.local_datasource.DatabaseDataSource
import java.io.File
import java.io.FileFilter
import java.util.zip.CRC32

/**
 * Holds no state of its own; every call goes straight to the database or the file system.
 */
object FirmwareRepository {

    /**
     * Mutates the passed objects in place, then writes them all in one insert-or-replace batch, so
     * a row with the same _id is overwritten. If getDao does not return a FirmwareInfoDao, nothing
     * is written and no error is raised.
     */
    fun saveFirmwareInfo(userId: String?, vararg firmwareInfo: FirmwareInfo) {
        firmwareInfo.forEach {
            it.apply {
                hardwareModel = hardwareModel?.trim()
                this.userId = userId
                // String concatenation turns a null part into "null": crc32 "1A2B3C4D",
                // hardwareModel " X1 " and userId null give _id "1A2B3C4DX1null".
                _id = (this.crc32 + this.hardwareModel + this.userId)
            }
        }

        (DatabaseDataSource.getDao(FirmwareInfo::class.java) as? FirmwareInfoDao)?.insertOrReplaceInTx(
            *firmwareInfo
        )
    }

    /**
     * Unlike saveFirmwareInfo, each item is handled in its own transaction. An existing row keeps
     * its other stored fields, such as localPath, and only takes setUp, firmwareParameter and
     * uploadAt from the new object. A missing row is inserted whole.
     */
    fun updateFirmwareInfo(userId: String?, vararg firmwareInfo: FirmwareInfo) {
        firmwareInfo.forEach {
            it.apply {
                hardwareModel = hardwareModel?.trim()
                this.userId = userId
                _id = (this.crc32 + this.hardwareModel + this.userId)
            }
            val dao = (DatabaseDataSource.getDao(FirmwareInfo::class.java) as? FirmwareInfoDao)
            if (dao != null) {
                val localFirmwareInfo: FirmwareInfo? = runCatching {
                    // Any exception from the query, such as unique() finding more than one row,
                    // becomes null, so the item falls through to insertInTx.
                    dao.queryBuilder().where(FirmwareInfoDao.Properties._id.eq(it._id)).unique()
                }.getOrElse { null }
                if (localFirmwareInfo != null) {
                    localFirmwareInfo.apply {
                        setUp = it.setUp
                        firmwareParameter = it.firmwareParameter
                        uploadAt = it.uploadAt
                    }
                    dao.updateInTx(localFirmwareInfo)
                } else {
                    dao.insertInTx(it)
                }
            }
        }
    }

    /**
     * A null userId puts the row in the no-user set and makes its _id end in "null".
     */
    fun saveNoUserFirmwareInfo(firmwareInfo: FirmwareInfo) {
        saveFirmwareInfo(null, firmwareInfo)
    }

    /**
     * 判断是否需要下载无用户的固件（不需要用户登录）
     *
     *@param firmware 需要下载的固件
     */
    fun needDownloadNoUserFirmware(firmware: FirmwareInfo): Boolean {
        // The returns inside runCatching leave the whole function, because runCatching is inline.
        // A missing model or crc32 therefore gives false, and a failed query gives true.
        var remoteFirmwareInfo: FirmwareInfo? = null
        runCatching {
            remoteFirmwareInfo =
                DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
                    FirmwareInfoDao.Properties.UserId.isNull,
                    FirmwareInfoDao.Properties.HardwareModel.eq(
                        firmware.hardwareModel?.trim() ?: return false
                    ),
                    FirmwareInfoDao.Properties.Crc32.eq(
                        firmware.crc32 ?: return false
                    )
                )?.unique()
        }.onFailure { return true }

        // Copying into a val allows a smart cast, which the var captured and changed in the lambda
        // does not allow.
        val remoteFileInfo = remoteFirmwareInfo
        if (remoteFileInfo == null) {
            return true
        } else {
            // A row with no localPath, or one whose file has been removed, counts as not
            // downloaded.
            val localPath = remoteFileInfo.localPath ?: return true
            return !File(localPath).exists()
        }
    }


    /**
     * Sets firmwareInfo.userId as a side effect and returns the written file's path, or null when
     * the checksum fails, filesDir is missing or a directory cannot be used. A blank userId counts
     * as no user.
     */
    fun saveFirmware(
        firmwareInfo: FirmwareInfo,
        fileByteArray: ByteArray,
        userId: String? = null
    ): String? {
        val dataCheck = CRC32()
        dataCheck.update(fileByteArray)
        val crc32 = firmwareInfo.crc32

        // crc32 is parsed as hex in either case: "1a2b3c4d" gives 439041101, which must equal the
        // unsigned CRC32 of the bytes. The unparsed string is still used as the file name.
        if (crc32 == null || crc32.toLongOrNull(16) != dataCheck.value) {
            return null
        }
        val firmwareBaseDirectory = MyApplication.getInstance().filesDir ?: return null

        val firmwareDirectory = File(firmwareBaseDirectory, "firmware")
        if (!firmwareDirectory.exists()) {
            firmwareDirectory.mkdir()
        }
        // Checks both that mkdir succeeded and that no plain file named firmware is in the way.
        if (firmwareDirectory.isDirectory) {
            if (userId.isNullOrBlank()) {
                firmwareInfo.userId = null
                val newFile = File(firmwareDirectory, crc32)
                // writeBytes replaces any existing file with the same crc32 name.
                newFile.writeBytes(fileByteArray)
                return newFile.path
            } else {
                firmwareInfo.userId = userId
                // The directory uses the trimmed userId, while firmwareInfo.userId keeps the value
                // as passed.
                val userFirmwareDirectory = File(firmwareDirectory, userId.trim())
                if (!userFirmwareDirectory.exists()) {
                    userFirmwareDirectory.mkdir()
                }
                if (userFirmwareDirectory.isDirectory) {
                    val newFile2 = File(userFirmwareDirectory, crc32)
                    newFile2.writeBytes(fileByteArray)
                    return newFile2.path
                }
            }
        }
        return null
    }


    /**
     * Keeps only the no-user rows whose _id is in idList; a null list is treated as empty. Files
     * are deleted first because the rows are needed to find their paths, and the same builder then
     * deletes the rows.
     */
    fun deleteNotLastFirmwares(idList: List<String>?) {
        val list = idList ?: listOf()

        DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
            FirmwareInfoDao.Properties._id.notIn(list),
            FirmwareInfoDao.Properties.UserId.isNull
        )?.also {
            // runCatching per row means a failure on one row, for example a null localPath, skips
            // only that file. That row is still deleted afterwards.
            it.build()?.list()?.forEach { f ->
                runCatching {
                    f ?: return@forEach
                    val firmwareFile = File(f.localPath!!)
                    if (firmwareFile.exists()) {
                        firmwareFile.deleteRecursively()
                    }
                }
            }
        }?.also {
            it.buildDelete()?.executeDeleteWithoutDetachingEntities()
        }
    }

    /**
     * Removes every row that has any userId, leaving the files alone; deleteUserFirmware removes
     * those files.
     */
    fun deleteUserFirmwareInfo() {
        DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
            FirmwareInfoDao.Properties.UserId.isNotNull
        )?.also {
            it.buildDelete()?.executeDeleteWithoutDetachingEntities()
        }
    }

    private fun isNonNullDirectory(file: File?) = file != null && file.isDirectory


    /**
     * Deletes every subdirectory of firmware/, which is where saveFirmware puts per-user files.
     * No-user files lying directly in firmware/ are kept. The result is true unless an exception
     * occurs, including when there is nothing to delete; false results from deleteRecursively are
     * ignored.
     */
    fun deleteUserFirmware(): Boolean {
        return runCatching {
            MyApplication.getInstance()
                .filesDir?.let { firmwareFileDir ->
                    val firmwareDir = File(firmwareFileDir, "firmware")
                    if (firmwareDir.exists() && firmwareDir.isDirectory) {
                        firmwareDir.listFiles(FileFilter { isNonNullDirectory(it) })
                            ?.forEach { userFirmwareDir ->
                                userFirmwareDir?.deleteRecursively()
                            }
                    }
                }
        }.isSuccess
    }

    /**
     * A match needs equal crc32, hardwareModel (untrimmed here) and module, a non-null localPath,
     * and the same userId, or a null userId when none is given. A missing field or a failed query
     * gives false.
     */
    fun hasDownloaded(firmwareInfo: FirmwareInfo, userId: String?): Boolean {
        var storedInfo: FirmwareInfo? = null
        runCatching {
            val builder =
                DatabaseDataSource.queryBuilder(FirmwareInfo::class.java) ?: return false
            storedInfo = builder
                .where(
                    builder.and(
                        FirmwareInfoDao.Properties.Crc32.eq(
                            firmwareInfo.crc32 ?: return false
                        ),
                        FirmwareInfoDao.Properties.HardwareModel.eq(
                            firmwareInfo.hardwareModel ?: return false
                        ),
                        FirmwareInfoDao.Properties.Module.eq(
                            firmwareInfo.module ?: return false
                        ),
                        FirmwareInfoDao.Properties.LocalPath.isNotNull
                    ),
                    if (userId == null) FirmwareInfoDao.Properties.UserId.isNull
                    else FirmwareInfoDao.Properties.UserId.eq(userId)
                )
                .unique()
        }

        return if (storedInfo == null) false
        else {
            // The non-null assertion is needed because storedInfo is a var captured by the lambda
            // and cannot be smart-cast.
            val localPath = storedInfo!!.localPath
            if (localPath == null) false else File(localPath).exists()
        }
    }

    /**
     * Builds the same conditions as hasDownloaded(firmwareInfo, null).
     */
    fun hasDownloaded2(firmwareInfo: FirmwareInfo): Boolean {
        var storedInfo: FirmwareInfo? = null
        runCatching {
            val builder =
                DatabaseDataSource.queryBuilder(FirmwareInfo::class.java) ?: return false
            storedInfo = builder
                .where(
                    builder.and(
                        FirmwareInfoDao.Properties.Crc32.eq(
                            firmwareInfo.crc32 ?: return false
                        ),
                        FirmwareInfoDao.Properties.HardwareModel.eq(
                            firmwareInfo.hardwareModel ?: return false
                        ),
                        FirmwareInfoDao.Properties.Module.eq(
                            firmwareInfo.module ?: return false
                        ),
                        FirmwareInfoDao.Properties.LocalPath.isNotNull,
                        FirmwareInfoDao.Properties.UserId.isNull
                    )
                )
                .unique()
        }


        return if (storedInfo == null) false
        else {
            val localPath = storedInfo!!.localPath
            if (localPath == null) false else File(localPath).exists()
        }
    }


    /**
     * 判断用户是否下载
     */
    fun isUserDownload(firmwareInfo: FirmwareInfo): Boolean? { return DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
        FirmwareInfoDao.Properties.Crc32.eq(
            firmwareInfo.crc32 ?: return null
        ),
        FirmwareInfoDao.Properties.HardwareModel.eq(
            firmwareInfo.hardwareModel ?: return null
        ),
        FirmwareInfoDao.Properties.UserId.isNotNull
    )?.count()?.let { it > 0 } }


    /**
     * A null id, a missing row or any exception ends the call quietly. File.delete reports failure
     * by returning false, so the row is deleted even if the file stays.
     */
    fun deleteFirmwareById(id: String?) {
        runCatching {
            val firmware = DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)
                ?.where(
                    FirmwareInfoDao.Properties._id.eq(
                        id ?: return
                    )
                )?.unique() ?: return
            firmware.localPath?.also {
                File(it).delete()
            }
            DatabaseDataSource.delete(firmware)
        }
    }

    /**
     * Returns the row by _id without checking localPath or whether its file exists.
     */
    fun takeFirmwareInfoById(id: String?): FirmwareInfo? {
        return runCatching {
            DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)
                ?.where(
                    FirmwareInfoDao.Properties._id.eq(
                        id ?: return null
                    )
                )
                ?.unique()
        }.getOrElse {
            null
        }
    }

    /**
     * Requires a non-null localPath but does not check that the file exists. userId must match the
     * stored value exactly.
     */
    fun takeFirmwareInfo(crc32: String?, userId: String?): FirmwareInfo? {
        return runCatching {
            DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)
                ?.where(
                    FirmwareInfoDao.Properties.Crc32.eq(
                        crc32 ?: return null
                    ),
                    FirmwareInfoDao.Properties.LocalPath.isNotNull,
                    if (userId == null) FirmwareInfoDao.Properties.UserId.isNull
                    else FirmwareInfoDao.Properties.UserId.eq(userId)
                )
                ?.unique()
        }.getOrElse {
            null
        }
    }

    /**
     * hardwareModel is compared untrimmed here, while saveFirmwareInfo stores it trimmed.
     */
    fun takeFirmwareInfoUserIdIsNull(crc32: String?, hardwareModel: String?): FirmwareInfo? {
        return runCatching {
            DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
                FirmwareInfoDao.Properties.Crc32.eq(
                    crc32 ?: return null
                ),
                FirmwareInfoDao.Properties.HardwareModel.eq(
                    hardwareModel ?: return null
                ),
                FirmwareInfoDao.Properties.UserId.isNull,
                FirmwareInfoDao.Properties.LocalPath.isNotNull
            )?.unique()
        }.getOrElse { null }
    }

    /**
     * Returns rows for the trimmed model whose file exists, with at most one row per crc32. It
     * returns null if the model or query builder is null. Query exceptions are not caught here.
     */
    fun takeFirmwareInfoListByHardwareModel(hardwareModel: String?): List<FirmwareInfo>? {
        return DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
            FirmwareInfoDao.Properties.HardwareModel.eq(
                hardwareModel?.trim() ?: return null
            ),
            FirmwareInfoDao.Properties.LocalPath.isNotNull
        )?.list()?.let { firmwareInfoList ->
            hashMapOf<String, FirmwareInfo>().also {
                // Rows are keyed by crc32, so when several rows share a checksum, for example for
                // different users, the last one listed wins. The result follows HashMap order, not
                // query order.
                firmwareInfoList.forEach { firmwareInfo ->
                    firmwareInfo ?: return@forEach
                    if (File(firmwareInfo.localPath!!).exists()) {
                        it[firmwareInfo.crc32!!] = firmwareInfo
                    }
                }
            }
        }?.values?.toList() }


    fun takeFirmwareInfoListByHardwareModelAndModule(hardwareModel: String?, module: String?): List<FirmwareInfo>? {
        return DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
            FirmwareInfoDao.Properties.HardwareModel.eq(
                hardwareModel?.trim() ?: return null
            ),
            FirmwareInfoDao.Properties.Module.eq(
                module ?: return null
            ),
            FirmwareInfoDao.Properties.LocalPath.isNotNull
        )?.list()?.let { firmwareInfoList ->
            hashMapOf<String, FirmwareInfo>().also {
                // The same crc32 deduplication as the model-only list, limited to one module.
                firmwareInfoList.forEach { firmwareInfo ->
                    firmwareInfo ?: return@forEach
                    if (File(firmwareInfo.localPath!!).exists()) {
                        it[firmwareInfo.crc32!!] = firmwareInfo
                    }
                }
            }
        }?.values?.toList() }

    /**
     * 获取最后一次固件信息
     */
    fun takeLastFirmwareInfoByHardwareModel(hardwareModel: String?): FirmwareInfo? {
        // like() is given the model with no wildcards added, so it matches the whole value; under
        // SQLite's default LIKE, ASCII case is ignored.
        if (null == hardwareModel) return null
        runCatching {
            DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
                FirmwareInfoDao.Properties.HardwareModel.like(hardwareModel),
                FirmwareInfoDao.Properties.LastFirmware.eq(true),
                FirmwareInfoDao.Properties.UserId.isNull,
                FirmwareInfoDao.Properties.LocalPath.isNotNull
            )?.unique()
        }.onSuccess {
            // The returns in onSuccess and onFailure leave the function. A row is returned only if
            // its file still exists.
            if (it == null) return null
            return if (File(it.localPath!!).exists()) {
                it
            } else {
                null
            }
        }.onFailure {
            return null
        }
        return null
    }

    /**
     * crc32 - fileInfo 数据库内所有无账号的本地固件
     */
    fun takeFirmwareInfoListByUserIdIsNull() =
        DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)
            ?.where(FirmwareInfoDao.Properties.UserId.isNull, FirmwareInfoDao.Properties.LocalPath.isNotNull)?.list()?.let { firmwareInfoList ->
                hashMapOf<String, FirmwareInfo>().also {
                    // Builds a crc32-to-row map of no-user rows with existing files and returns
                    // its values; a duplicate crc32 keeps the last row listed.
                    firmwareInfoList.forEach { firmwareInfo ->
                        firmwareInfo ?: return@forEach
                        if (File(firmwareInfo.localPath!!).exists()) {
                            it[firmwareInfo.crc32!!] = firmwareInfo
                        }
                    }
                }
            }?.values?.toList()


    /**
     * 获取G2设备的固件信息
     */
    fun takeG2LastFirmwareInfo(): FirmwareInfo? {
        // Selects the no-user row with productCode "0001" and lastFirmware true; a failed query
        // returns null at once.
        val firmwareInfo: FirmwareInfo? = runCatching {
            DatabaseDataSource.queryBuilder(FirmwareInfo::class.java)?.where(
                FirmwareInfoDao.Properties.ProductCode.eq("0001"),
                FirmwareInfoDao.Properties.LastFirmware.eq(true),
                FirmwareInfoDao.Properties.UserId.isNull,
                FirmwareInfoDao.Properties.LocalPath.isNotNull
            )?.unique()
        }.getOrElse {
            return null
        }

        if (null == firmwareInfo) {
            return null
        } else {
            // A stored path whose file has been deleted yields null, the same as no row.
            return if (File(firmwareInfo.localPath!!).exists()) firmwareInfo else null
        }
    }

}
