/*
 * Reads and swaps a Handler's mCallback by reflection, letting a callback see each message before
 * handleMessage does.
 */
package com.zenvolix.mirror.android.os

import android.os.Handler
import top.niunaijun.blackreflection.annotation.BClassName

/** A Handler's callback field. */
@BClassName("android.os.Handler")
interface HandlerContext {
    fun mCallback(): Handler.Callback?

    fun _set_mCallback(callback: Any?)
}
