/*
 * Creates an empty AssetManager through the hidden constructor; addAssetPath can then add paths to
 * it.
 */
package com.zenvolix.mirror.android.content.res

import android.content.res.AssetManager
import top.niunaijun.blackreflection.annotation.BClassName

/** Constructors of AssetManager (the no-arg one is hidden). */
@BClassName("android.content.res.AssetManager")
interface AssetManagerStatic {
    fun _new(): AssetManager
}
