package com.dordatia.operator.db.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.greendao.converter.PropertyConverter

open class GsonPropertyConverter<T> : PropertyConverter<T, String> {

    override fun convertToDatabaseValue(entityProperty: T?): String? {
        // Null stays null in both directions. Other values are stored as Gson JSON text.
        return if (entityProperty == null) null else Gson().toJson(entityProperty)
    }

    override fun convertToEntityProperty(databaseValue: String?): T? {
        return if (databaseValue == null) null else Gson().fromJson<T>(databaseValue, object : TypeToken<T>() {}.type)
    }
}
