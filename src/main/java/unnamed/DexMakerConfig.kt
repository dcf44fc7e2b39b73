/*
 * Exposes jarName as a property backed by a multi-process MMKV instance.
 */
package unnamed

import com.tencent.mmkv.MMKV

object DexMakerConfig {
    private val mmkv = MMKV.mmkvWithID("DexMaker" , MMKV.MULTI_PROCESS_MODE)

    var jarName by MmkvProperty("dexmaker" , "" , mmkv)
}
