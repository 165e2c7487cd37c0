package com.dordatia.operator.mvp.sync_data

import com.blankj.utilcode.util.PathUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Removes what the seeding of the bundled protocols left in the cache: the copied p.zip and its
 * unpacked p folder. The protocols themselves are already stored.
 */
internal suspend fun deleteOldProtocolTasks() = withContext(Dispatchers.IO) {
    runCatching {
        val cache = PathUtils.getInternalAppCachePath()
        File(cache, "p.zip").takeIf { it.exists() }?.delete()
        File(cache, "p").takeIf { it.isDirectory }?.deleteRecursively()
    }
    Unit
}
