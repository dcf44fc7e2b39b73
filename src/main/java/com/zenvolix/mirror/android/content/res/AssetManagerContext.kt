/*
 * Calls AssetManager's hidden addAssetPath, whose int result is 0 when the path was not added.
 */
package com.zenvolix.mirror.android.content.res

import top.niunaijun.blackreflection.annotation.BClassName

/** Hidden instance methods of AssetManager. */
@BClassName("android.content.res.AssetManager")
interface AssetManagerContext {
    fun addAssetPath(path: String?): Int
}
