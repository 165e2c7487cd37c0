/*
 * Converts a greenDAO entity property to JSON text with Gson and back, mapping null to null in
 * both directions. A subclass fixes T so the reading side can recover the concrete type.
 */
package com.dordatia.operator.db.converter

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.greenrobot.greendao.converter.PropertyConverter
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

open class GsonPropertyConverter<T> : PropertyConverter<T, String> {

    override fun convertToDatabaseValue(entityProperty: T?): String? {
        return if (entityProperty == null) null else Gson().toJson(entityProperty)
    }

    override fun convertToEntityProperty(databaseValue: String?): T? {
        return if (databaseValue == null) null else Gson().fromJson<T>(databaseValue, entityType())
    }

    private fun entityType(): Type {
        var cls: Class<*> = javaClass
        // Climbs to the direct subclass, so for example Converter :
        // GsonPropertyConverter<List<Tag>> yields List<Tag>. Otherwise it falls back to
        // TypeToken<T>.
        while (cls.superclass != null && cls.superclass != GsonPropertyConverter::class.java) cls = cls.superclass
        val arg = (cls.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.get(0)
        return if (arg != null && arg !is TypeVariable<*>) arg else object : TypeToken<T>() {}.type
    }
}
