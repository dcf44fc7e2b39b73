/*
 * Reads and writes one MMKV key as a Kotlin delegated property.
 */
package unnamed

import com.tencent.mmkv.MMKV
import kotlin.reflect.KProperty

/**
 * Property delegate over one MMKV key; the type of defaultValue (Boolean, Int or String) picks the
 * stored form.
 */
open class MmkvProperty<T>(
    private val key: String,
    private val defaultValue: T,
    private val mmkvImpl: MMKV
) {
    /**
     * Example: a defaultValue of 0 picks decodeInt and yields 0 for a missing key; a defaultValue
     * of any other type, such as Long, throws on every read. The cast to T is unchecked.
     */
    @Suppress("UNCHECKED_CAST")
    open operator fun getValue(thisRef: Any, property: KProperty<*>): T = when (defaultValue) {
        is Boolean -> mmkvImpl.decodeBool(key, defaultValue)
        is Int -> mmkvImpl.decodeInt(key, defaultValue)
        is String -> mmkvImpl.decodeString(key, defaultValue)
        else -> throw IllegalArgumentException("unsupported type of $key")
    } as T

    /**
     * Branches on the written value, not on defaultValue, so a null value for a nullable T throws.
     */
    open operator fun setValue(thisRef: Any, property: KProperty<*>, value: T) {
        when (value) {
            is Boolean -> mmkvImpl.encode(key, value)
            is Int -> mmkvImpl.encode(key, value)
            is String -> mmkvImpl.encode(key, value)
            else -> throw IllegalArgumentException("unsupported type of $key")
        }
    }
}
