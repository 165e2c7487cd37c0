/*
 * Stores a List<String> property as a JSON array string and reads it back, for example ["a","b"] ⇄
 * listOf("a","b"), with null left as null. The anonymous TypeToken keeps the element type at
 * runtime.
 */
package com.dordatia.operator.db.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.greendao.converter.PropertyConverter

class StringListPropertyConverter : PropertyConverter<List<String>, String> {
    override fun convertToDatabaseValue(entityProperty: List<String>?): String? {
        return if (entityProperty == null) null else Gson().toJson(entityProperty)
    }

    override fun convertToEntityProperty(databaseValue: String?): List<String>? {
        return if (databaseValue == null) null else Gson().fromJson<List<String>>(databaseValue, object : TypeToken<List<String>>() {}.type)
    }
}
