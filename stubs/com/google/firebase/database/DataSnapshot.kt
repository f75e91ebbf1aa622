// Stand-in for Firebase Realtime Database's snapshot (see FirebaseDatabase.kt): a copy of a place.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val value: Any?) {

    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key.toString(), it.value) } ?: listOf()

    // a string as it is; a map into a class with an empty constructor, field by field
    fun <T> getValue(type: Class<T>): T? {
        if (value !is Map<*, *> || type.isInstance(value)) return type.cast(value)
        val result = type.getDeclaredConstructor().newInstance()
        for ((name, field) in value) {
            type.declaredFields.firstOrNull { it.name == name }?.apply { isAccessible = true }?.set(result, field)
        }
        return result
    }
}
