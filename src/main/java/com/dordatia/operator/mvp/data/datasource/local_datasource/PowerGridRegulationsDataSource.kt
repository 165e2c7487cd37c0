package com.dordatia.operator.mvp.data.datasource.local_datasource

import com.dordatia.MyApplication
import com.dordatia.operator.mvp.data.model.GridInfoBean
import com.google.gson.Gson
import java.io.File

/**
 * The grid regulations JSON synced from the cloud, kept as filesDir/grid/grid.json.
 */
object PowerGridRegulationsDataSource : LocalDataSource {

    private const val FOLDER = "grid"
    private const val FILE_NAME = "grid.json"

    private fun file(): File? = MyApplication.getInstance().filesDir?.let { File(File(it, FOLDER), FILE_NAME) }

    /**
     * A null or blank JSON leaves the stored file as it is.
     */
    fun save(gridJson: String?) {
        if (gridJson.isNullOrBlank() || gridJson == "null") return
        val f = file() ?: return
        f.parentFile?.let { if (!it.exists()) it.mkdirs() }
        f.writeText(gridJson)
    }

    /**
     * Null when nothing is stored or the stored text does not parse.
     */
    fun takeRegulations(): GridInfoBean? {
        val f = file() ?: return null
        if (!f.exists()) return null
        return runCatching { Gson().fromJson(f.readText(), GridInfoBean::class.java) }.getOrNull()
    }
}
