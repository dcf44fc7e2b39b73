/*
 * The store opens lazily on first use, so MMKV must be initialized before then.
 */
package unnamed

import com.tencent.mmkv.MMKV

/** The library's general key-value store (multi-process), e.g. `_f_package_<pkg>` records. */
object Storage {
    @JvmStatic
    val kv: MMKV by lazy { MMKV.mmkvWithID("f_storage", MMKV.MULTI_PROCESS_MODE) }
}
