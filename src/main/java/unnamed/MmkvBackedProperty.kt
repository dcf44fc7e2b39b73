/*
 * Delegated property over MMKV storage whose accepted writes are followed by a restart of the core
 * system.
 */
package unnamed

import com.zenvolix.lib.FCore
import com.tencent.mmkv.MMKV
import kotlin.reflect.KProperty

open class MmkvBackedProperty<Data>(
    key: String,
    defaultValue: Data,
    mmkvImpl: MMKV
) : MmkvProperty<Data>(key, defaultValue, mmkvImpl) {

    override fun setValue(thisRef: Any, property: KProperty<*>, value: Data) {
        val oldValue = getValue(thisRef, property)
        // Stores only when the current value is a Boolean that differs, e.g. false to true stores
        // and restarts; an equal value or any non-Boolean type is dropped.
        if (oldValue is Boolean && oldValue != value) {
            super.setValue(thisRef, property, value)
            FCore.get().restartCoreSystem()
        }
    }

    override fun getValue(thisRef: Any, property: KProperty<*>): Data {
        return super.getValue(thisRef, property)
    }

}
